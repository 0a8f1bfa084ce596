/*
 * Starts and stops the plugin. onEnable loads the config, creates one daemon worker thread, opens
 * data.db in the data folder, and builds the Dao, the optional LuckPerms and Vault hooks, and the
 * reward and link services. It then registers both commands and the player listener and schedules
 * two repeating timers. The Discord bot is started last, and only when it is configured. onDisable
 * tears down in the order bot, worker, database, so queued writes can still reach the database
 * before it closes. Other classes use async for blocking work and sync to get back to the main
 * thread.
 */
package com.rennolin.inviterewards;

import com.rennolin.inviterewards.command.AdminCommand;
import com.rennolin.inviterewards.command.LinkCommand;
import com.rennolin.inviterewards.config.PluginConfig;
import com.rennolin.inviterewards.discord.DiscordBot;
import com.rennolin.inviterewards.hook.LuckPermsHook;
import com.rennolin.inviterewards.hook.VaultHook;
import com.rennolin.inviterewards.link.LinkService;
import com.rennolin.inviterewards.listener.PlayerListener;
import com.rennolin.inviterewards.reward.RewardService;
import com.rennolin.inviterewards.storage.Dao;
import com.rennolin.inviterewards.storage.Database;

import java.io.File;
import java.sql.SQLException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.bukkit.command.CommandExecutor;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Wires InviteRewards together.
 *
 * Blocking work runs on a single worker thread via {@link #async}; anything
 * that touches the Bukkit API is handed back to the main thread via {@link #sync}.
 */
public final class InviteRewards extends JavaPlugin {

    /** How often stale unredeemed link codes are swept. */
    private static final long CODE_PURGE_INTERVAL_TICKS = 20L * 60 * 10;     // 10 minutes

    /** How often attribution drift (a conflicting invite link) is re-checked. */
    private static final long CONFLICT_CHECK_INTERVAL_TICKS = 20L * 60 * 5;  // 5 minutes

    /**
     * Volatile because worker tasks read it through config() while reloadPluginConfig replaces it
     * on the main thread.
     */
    private volatile PluginConfig config;
    /**
     * A single thread, so queued tasks run one at a time in submission order. It stays null until
     * onEnable, which async checks for.
     */
    private ExecutorService worker;
    private Database database;
    private Dao dao;
    private RewardService rewards;
    private LinkService links;

    /** Null unless Discord is configured and the bot started in onEnable. */
    private DiscordBot bot;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        config = PluginConfig.load(getConfig(), getLogger());

        // A daemon thread cannot keep the JVM alive on shutdown. The name makes it easy to spot in
        // thread dumps.
        worker = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "InviteRewards-Worker");
            thread.setDaemon(true);
            return thread;
        });

        try {
            // On failure the plugin disables itself and returns. database stays null, so onDisable
            // skips closing it but still shuts down the worker created above.
            database = new Database(new File(getDataFolder(), "data.db"));
        } catch (SQLException e) {
            getLogger().log(Level.SEVERE, "Could not open the database - disabling.", e);
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        dao = new Dao(database);

        // Each hook is attempted only when its plugin is installed. Otherwise RewardService
        // receives null for it.
        LuckPermsHook luckPerms = getServer().getPluginManager().getPlugin("LuckPerms") != null
                ? LuckPermsHook.tryLoad(getLogger()) : null;

        VaultHook vault = getServer().getPluginManager().getPlugin("Vault") != null
                ? VaultHook.tryLoad(getLogger()) : null;

        rewards = new RewardService(this, dao, config, luckPerms, vault);
        links = new LinkService(dao, config);

        register("link", new LinkCommand(this, links, rewards));
        register("invitereward", new AdminCommand(this, dao, rewards));

        getServer().getPluginManager().registerEvents(new PlayerListener(this, dao, rewards), this);

        // Runs on the main thread every 20*60*10 = 12000 ticks, with the first run after the same
        // delay. It only hands the delete to the worker so the tick never blocks on the database.
        // Codes are judged expired against the current wall-clock millis.
        getServer().getScheduler().runTaskTimer(this,
                () -> async(() -> {
                    try {
                        dao.purgeExpiredCodes(System.currentTimeMillis());
                    } catch (SQLException e) {
                        getLogger().log(Level.WARNING, "Could not purge expired link codes", e);
                    }
                }),
                CODE_PURGE_INTERVAL_TICKS, CODE_PURGE_INTERVAL_TICKS);

        // Scheduled before the bot exists. If Discord is unconfigured or failed to start, bot
        // stays null and each run (every 6000 ticks) does nothing.
        getServer().getScheduler().runTaskTimer(this,
                () -> {
                    // Copied to a local so the reference passed to async is the same one that was
                    // checked for null.
                    DiscordBot running = bot;
                    if (running != null) {
                        async(running::checkForConflict);
                    }
                },
                CONFLICT_CHECK_INTERVAL_TICKS, CONFLICT_CHECK_INTERVAL_TICKS);

        // Returning here leaves bot null, but the commands, listener and timers registered above
        // remain active.
        if (!config.isDiscordConfigured()) {
            getLogger().warning("Discord is not configured yet - fill in discord.token, "
                    + "guild-id, verify-channel-id and verified-role-id in config.yml. "
                    + "Invite tracking is inactive until then.");
            return;
        }
        bot = new DiscordBot(this, dao, config, rewards, links);
        try {
            bot.start();
        } catch (RuntimeException e) {
            // Reset so bot() callers and the conflict timer treat the failed bot as absent.
            bot = null;
            getLogger().log(Level.SEVERE, "Could not connect to Discord - is the token correct, "
                    + "and is the Server Members Intent enabled?", e);
        }
    }

    @Override
    public void onDisable() {
        if (bot != null) {
            bot.shutdown();
            bot = null;
        }
        if (worker != null) {
            worker.shutdown();
            try {
                // Waits at most 10 seconds. Tasks still queued after that are discarded by
                // shutdownNow.
                if (!worker.awaitTermination(10, TimeUnit.SECONDS)) {
                    getLogger().warning("Worker did not finish in time - some writes were dropped.");
                    worker.shutdownNow();
                }
            } catch (InterruptedException e) {
                worker.shutdownNow();
                // Restores the interrupt flag that catching InterruptedException cleared.
                Thread.currentThread().interrupt();
            }
        }
        if (database != null) {
            try {
                database.close();
            } catch (SQLException e) {
                getLogger().log(Level.WARNING, "Could not close the database cleanly", e);
            }
        }
    }

    /**
     * A command missing from plugin.yml is logged and skipped instead of throwing, so the rest of
     * onEnable still runs.
     */
    private void register(String name, CommandExecutor executor) {
        PluginCommand command = getCommand(name);
        if (command == null) {
            getLogger().severe("Command '" + name + "' is missing from plugin.yml.");
            return;
        }
        command.setExecutor(executor);
        // Of the two commands, only AdminCommand implements TabCompleter, so only /invitereward
        // gets completion.
        if (executor instanceof TabCompleter completer) {
            command.setTabCompleter(completer);
        }
    }

    public PluginConfig config() {
        return config;
    }

    /**
     * Null when Discord is unconfigured or failed to start; callers must check.
     */
    public DiscordBot bot() {
        return bot;
    }

    /**
     * Rereads config.yml and parses it once. The plugin and every service then share that one
     * instance. The bot only has its config swapped here and is not restarted.
     */
    public void reloadPluginConfig() {
        reloadConfig();
        PluginConfig reloaded = PluginConfig.load(getConfig(), getLogger());
        config = reloaded;
        rewards.setConfig(reloaded);
        links.setConfig(reloaded);
        if (bot != null) {
            bot.setConfig(reloaded);
        }
    }

    /** Runs work on the worker thread. Use for anything that blocks. */
    public void async(Runnable task) {
        // Before onEnable creates the worker, or once onDisable has shut it down, the task is
        // dropped without any log.
        if (worker == null || worker.isShutdown()) {
            return;
        }
        worker.execute(() -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                // One bad task must never kill the worker thread.
                getLogger().log(Level.SEVERE, "Unhandled error on the worker thread", e);
            }
        });
    }

    /** Schedules work onto the main thread. Required before touching the Bukkit API. */
    public void sync(Runnable task) {
        // Once the plugin is disabled, the scheduler would reject the task, so it is dropped here.
        if (!isEnabled()) {
            return;
        }
        try {
            getServer().getScheduler().runTask(this, task);
        } catch (IllegalStateException | IllegalPluginAccessException ignored) {
            // The server is shutting down between the check and the schedule.
            getLogger().fine("Dropped a task scheduled during shutdown.");
        }
    }
}
