// Stand-in for the Paper server API (stubs/): only what InviteRewards calls.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

/** A plug-in's main class. The server sets it up with {@link #init} and enables it. */
public abstract class JavaPlugin implements Plugin {

    private Server server;
    private File dataFolder;
    private Logger logger;
    private Map<String, PluginCommand> commands;
    private FileConfiguration config;
    private boolean enabled;

    /** Host only: called once by the server that loaded the plug-in. */
    public final void init(Server server, File dataFolder, Logger logger,
            Map<String, PluginCommand> commands) {
        this.server = server;
        this.dataFolder = dataFolder;
        this.logger = logger;
        this.commands = commands;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    /** Host only: enables or disables the plug-in, calling onEnable or onDisable. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) {
            return;
        }
        this.enabled = enabled;
        if (enabled) {
            onEnable();
        } else {
            onDisable();
        }
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    public Server getServer() {
        return server;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public Logger getLogger() {
        return logger;
    }

    public PluginCommand getCommand(String name) {
        // Looks the name up exactly as given; Bukkit lowercases it first.
        return commands.get(name);
    }

    /** Copies the jar's config.yml into the data folder, unless one is there already. */
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) {
            return;
        }
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            // A jar with no config.yml leaves nothing saved; Bukkit's saveDefaultConfig throws
            // IllegalArgumentException for the missing resource.
            if (in != null) {
                Files.createDirectories(dataFolder.toPath());
                Files.copy(in, file.toPath());
            }
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save config.yml", e);
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    /** Reads config.yml from the data folder, with the jar's config.yml as its defaults. */
    public void reloadConfig() {
        config = new FileConfiguration();
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            File file = new File(dataFolder, "config.yml");
            if (file.exists()) {
                // If the file fails to load, the defaults below are skipped as well; Bukkit still
                // applies them to the config it returns.
                config.load(file.toPath());
            }
            if (in != null) {
                FileConfiguration defaults = new FileConfiguration();
                defaults.load(in);
                config.setDefaults(defaults);
            }
        } catch (IOException | RuntimeException e) {
            logger.log(Level.SEVERE, "Cannot load config.yml", e);
        }
    }
}
