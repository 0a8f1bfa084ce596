// Stand-in for the Paper server (stubs/): the host's part, kept short. It loads a plug-in, runs its
// tasks by ticks, delivers events and commands, and holds players; it is not a Minecraft server.
package stubserver;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/** The server, its plug-in manager, scheduler and services manager in one. */
public final class StubServer implements Server, PluginManager, BukkitScheduler, ServicesManager {

    private record Subscription(Plugin plugin, Object listener, Method method) {
    }

    private static final class Task {
        private final Plugin plugin;
        private final Runnable body;
        private final long period;
        private long due;

        private Task(Plugin plugin, Runnable body, long period, long due) {
            this.plugin = plugin;
            this.body = body;
            this.period = period;
            this.due = due;
        }
    }

    private final File pluginsFolder;
    private final List<String> output = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<Subscription> subscriptions = new ArrayList<>();
    private final List<Task> tasks = new ArrayList<>();
    private final Map<UUID, Player> online = new LinkedHashMap<>();
    private final Map<String, UUID> seen = new HashMap<>();
    private final Map<Class<?>, Object> services = new HashMap<>();
    private long currentTick;

    private final CommandSender console = new CommandSender() {
        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public void sendMessage(Component message) {
            print("[Console] " + plain(message));
        }
    };

    public StubServer(File pluginsFolder) {
        this.pluginsFolder = pluginsFolder;
        Bukkit.setServer(this);
    }

    // ------------------------------------------------------------ output

    /** Prints a line of the console and keeps it for {@link #output()}. */
    public void print(String line) {
        output.add(line);
        System.out.println(line);
    }

    /** Every line printed so far. */
    public List<String> output() {
        synchronized (output) {
            return new ArrayList<>(output);
        }
    }

    static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    static String describe(ItemStack item) {
        var meta = item.getItemMeta();
        return item.getAmount() + " x " + item.getType()
                + (meta.displayName() == null ? "" : " \"" + plain(meta.displayName()) + "\"")
                + (meta.lore() == null ? "" : " " + meta.lore().stream().map(StubServer::plain).toList());
    }

    // ----------------------------------------------------------- plug-ins

    /** Loads and enables the plug-in in a jar. */
    public JavaPlugin load(File jar) throws Exception {
        return load(new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader()));
    }

    /** Loads and enables the plug-in whose plugin.yml the class loader holds. */
    @SuppressWarnings("unchecked")
    public JavaPlugin load(ClassLoader loader) throws Exception {
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        Map<String, PluginCommand> declared = new HashMap<>();
        ((Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of()))
                .forEach((label, spec) -> declared.put(label, new PluginCommand(
                        spec == null ? null : (String) spec.get("permission"))));
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main"), true, loader)
                .getDeclaredConstructor().newInstance();
        plugin.init(this, new File(pluginsFolder, name), logger(name), declared);
        plugins.put(name, plugin);
        // A later plug-in's command of the same label replaces this one; Bukkit keeps the first
        // and gives the later only a prefixed label.
        commands.putAll(declared);
        print("[server] Enabling " + name + " " + description.get("version"));
        plugin.setEnabled(true);
        return plugin;
    }

    private Logger logger(String name) {
        Logger logger = Logger.getLogger(name);
        logger.setUseParentHandlers(false);
        for (Handler old : logger.getHandlers()) {
            logger.removeHandler(old);
        }
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                print("[" + record.getLevel() + "] [" + name + "] " + record.getMessage()
                        + (record.getThrown() == null ? "" : ": " + record.getThrown()));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    /** Marks a plug-in of that name, such as LuckPerms or Vault, as present. */
    public void addPlugin(String name) {
        plugins.put(name, () -> true);
    }

    /** Disables every plug-in, as a server does when it stops. */
    public void shutdown() {
        new ArrayList<>(plugins.values()).forEach(this::disablePlugin);
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (plugin instanceof JavaPlugin java && java.isEnabled()) {
            java.setEnabled(false);
        }
        synchronized (tasks) {
            tasks.removeIf(task -> task.plugin == plugin);
        }
        // Services stay registered; Bukkit's disablePlugin also unregisters the plug-in's
        // services.
        subscriptions.removeIf(subscription -> subscription.plugin() == plugin);
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are found and priority is ignored; Bukkit also takes the listener
        // class's non-public handlers and calls handlers in priority order.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                subscriptions.add(new Subscription(plugin, listener, method));
            }
        }
    }

    /** Hands the event to every handler method that takes its type. */
    public void callEvent(Object event) {
        for (Subscription subscription : List.copyOf(subscriptions)) {
            if (subscription.method().getParameterTypes()[0].isInstance(event)) {
                try {
                    subscription.method().invoke(subscription.listener(), event);
                } catch (IllegalAccessException | InvocationTargetException e) {
                    print("[SEVERE] Could not pass " + event.getClass().getSimpleName() + ": "
                            + (e.getCause() == null ? e : e.getCause()));
                }
            }
        }
    }

    // ------------------------------------------------------------ services

    @Override
    public ServicesManager getServicesManager() {
        return this;
    }

    /** Registers the provider of a service, as the plug-in that offers it would. */
    public <T> void register(Class<T> service, T provider) {
        // A second provider replaces the first; Bukkit keeps every provider and load returns the
        // one of highest priority.
        services.put(service, provider);
    }

    @Override
    public <T> T load(Class<T> service) {
        return service.cast(services.get(service));
    }

    // ----------------------------------------------------------- scheduler

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public void runTask(Plugin plugin, Runnable task) {
        schedule(plugin, task, 1, 0);
    }

    @Override
    public void runTaskTimer(Plugin plugin, Runnable task, long delayTicks, long periodTicks) {
        // A period of 0 or less runs the task once; Paper turns a period of 0 into 1, repeating
        // every tick.
        schedule(plugin, task, Math.max(1, delayTicks), periodTicks);
    }

    private void schedule(Plugin plugin, Runnable task, long delay, long period) {
        // A null plug-in passes, as the console uses it; Bukkit's scheduler rejects null with
        // IllegalArgumentException.
        if (plugin != null && !plugin.isEnabled()) {
            throw new IllegalPluginAccessException("Plugin attempted to register task while disabled");
        }
        synchronized (tasks) {
            tasks.add(new Task(plugin, task, period, currentTick + delay));
        }
    }

    /** Runs one tick on the calling thread, which is the main thread: every task that is due. */
    public void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (tasks) {
            currentTick++;
            for (Iterator<Task> it = tasks.iterator(); it.hasNext();) {
                Task task = it.next();
                if (task.due <= currentTick) {
                    due.add(task);
                    if (task.period > 0) {
                        task.due += task.period;
                    } else {
                        it.remove();
                    }
                }
            }
        }
        for (Task task : due) {
            try {
                task.body.run();
            } catch (RuntimeException e) {
                print("[SEVERE] A scheduled task threw " + e);
            }
        }
    }

    public void tick(long ticks) {
        for (long i = 0; i < ticks; i++) {
            tick();
        }
    }

    // ------------------------------------------------------------ commands

    @Override
    public CommandSender getConsoleSender() {
        return console;
    }

    /** Runs a command line, without its slash: a plug-in's command, or a console command as received. */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ");
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null || command.getExecutor() == null) {
            // Other console lines are only printed and count as handled; Paper would run a
            // built-in command or report it unknown.
            if (sender == console) {
                print("[server] console command: " + commandLine);
                return true;
            }
            sender.sendMessage(Component.text("Unknown command."));
            return false;
        }
        if (!permitted(sender, command)) {
            sender.sendMessage(Component.text(
                    "I'm sorry, but you do not have permission to perform this command."));
            return true;
        }
        // A false result is only returned and an exception from the executor passes up; Bukkit
        // also sends the plugin.yml usage or wraps the exception in CommandException.
        return command.getExecutor().onCommand(sender, command, words[0],
                Arrays.copyOfRange(words, 1, words.length));
    }

    /** The completions for a partly typed command line, without its slash. */
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ", -1);
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        // Bukkit falls back to online player names when there is no completer or it returns null;
        // here that gives an empty list or that null.
        if (command == null || command.getTabCompleter() == null || !permitted(sender, command)) {
            return List.of();
        }
        return command.getTabCompleter().onTabComplete(sender, command, words[0],
                Arrays.copyOfRange(words, 1, words.length));
    }

    /** Players here are never ops, so a command with a permission is the console's alone. */
    private static boolean permitted(CommandSender sender, PluginCommand command) {
        return command.getPermission() == null || !(sender instanceof Player);
    }

    // ------------------------------------------------------------- players

    /** A player joins, with the offline-mode UUID of the name. */
    public Player join(String name) {
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        Player player = new StubPlayer(this, name, uuid);
        // A name already online is replaced under its UUID with no quit; Paper would kick the
        // earlier session first.
        online.put(uuid, player);
        seen.put(name.toLowerCase(Locale.ROOT), uuid);
        print("[server] " + name + " joined the game");
        callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(String name) {
        Player player = getPlayerExact(name);
        if (player != null) {
            online.remove(player.getUniqueId());
            print("[server] " + player.getName() + " left the game");
        }
    }

    @Override
    public Player getPlayer(UUID uuid) {
        return online.get(uuid);
    }

    @Override
    public Player getPlayerExact(String name) {
        return online.values().stream().filter(p -> p.getName().equalsIgnoreCase(name))
                .findFirst().orElse(null);
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(online.values());
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID uuid) {
        Player player = getPlayer(uuid);
        return player != null ? player : () -> uuid;
    }

    @Override
    public OfflinePlayer getOfflinePlayerIfCached(String name) {
        // Only names joined since this server started are known; Paper's cache also holds players
        // from earlier runs.
        UUID uuid = seen.get(name.toLowerCase(Locale.ROOT));
        return uuid == null ? null : getOfflinePlayer(uuid);
    }
}
