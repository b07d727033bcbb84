// Stand-in of the game server, not a real one: it loads one plug-in and lets players join, quit and run its commands.
package standin;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

/**
 * The thread that calls join, quit, dispatch, tick and stop is the server's main thread: scheduled
 * tasks run inside tick, one tick a call, so a caller can advance time without waiting for it.
 * What the plug-in sends to anyone, and a kick, is printed to the given stream as plain text.
 */
public final class StandInServer implements PluginManager, BukkitScheduler {

    private static final Logger LOGGER = Logger.getLogger("Server");

    private final File folder;
    private final PrintStream out;
    private final Map<UUID, Player> players = new LinkedHashMap<>();
    private final List<Listener> listeners = new ArrayList<>();
    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;
    private JavaPlugin plugin;
    private Map<String, Map<String, Object>> commands = Map.of();

    /** Holds every permission; what it is sent is printed as "Console: ...". */
    public final CommandSender console = new CommandSender() {
        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public void sendMessage(String message) {
            print("Console", message);
        }
    };

    /**
     * The plug-in keeps its data in plugins/NAME/ below the folder.
     */
    public StandInServer(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        Bukkit.setServer(this);
    }

    /**
     * The UUID that an offline-mode server gives the player of this name.
     */
    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Reads plugin.yml (name, main, commands) from the jar or classes folder, creates the main
     * class in a class loader of its own and enables it.
     */
    @SuppressWarnings("unchecked")
    public void load(Path pluginPath) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {pluginPath.toUri().toURL()}, getClass().getClassLoader());
        URL descriptionFile = loader.findResource("plugin.yml");
        if (descriptionFile == null) {
            throw new IllegalArgumentException("No plugin.yml in " + pluginPath);
        }
        Map<String, Object> description;
        try (InputStream input = descriptionFile.openStream()) {
            description = new Yaml().load(input);
        }
        String name = (String) description.get("name");
        commands = (Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of());
        plugin = (JavaPlugin) Class.forName((String) description.get("main"), true, loader).getDeclaredConstructor().newInstance();
        plugin.init(name, new File(folder, "plugins/" + name));
        plugin.onEnable();
    }

    /**
     * Disables the plug-in while the players are still online; it gets no events after that.
     */
    public void stop() {
        if (plugin != null) {
            plugin.onDisable();
        }
        listeners.clear();
    }

    public Player join(String name) {
        Player player = new Player(this, name, offlineUuid(name));
        players.put(player.getUniqueId(), player);
        fire(new PlayerJoinEvent(player));
        return player;
    }

    /**
     * The quit event still sees the player online; afterwards the player is gone.
     */
    public void quit(Player player) {
        if (players.containsKey(player.getUniqueId())) {
            fire(new PlayerQuitEvent(player));
            players.remove(player.getUniqueId());
        }
    }

    public void kick(Player player, String message) {
        print(player.getName(), "kicked: " + message);
        quit(player);
    }

    public Collection<Player> getOnlinePlayers() {
        return List.copyOf(players.values());
    }

    public Player getPlayer(UUID uuid) {
        return players.get(uuid);
    }

    /**
     * Runs a command that the plug-in declares, given as typed without the slash, and shows its
     * usage when the plug-in returns false. False when no such command is declared.
     */
    public boolean dispatch(CommandSender sender, String line) {
        String[] words = line.trim().split("\\s+");
        String name = words[0].toLowerCase(Locale.ROOT);
        if (!commands.containsKey(name)) {
            return false;
        }
        if (!plugin.onCommand(sender, new Command(name), words[0], Arrays.copyOfRange(words, 1, words.length))) {
            Map<String, Object> declared = commands.get(name);
            if (declared != null && declared.get("usage") != null) {
                sender.sendMessage(declared.get("usage").toString().replace("<command>", words[0]));
            }
        }
        return true;
    }

    /**
     * One tick: runs every task that is due, in the order they were scheduled.
     */
    public void tick() {
        List<Task> due;
        synchronized (tasks) {
            currentTick++;
            due = tasks.stream().filter(task -> task.nextTick <= currentTick).toList();
        }
        for (Task task : due) {
            if (task.period > 0) {
                task.nextTick += task.period;
            } else {
                task.cancel();
            }
            try {
                task.runnable.run();
            } catch (RuntimeException exception) {
                LOGGER.log(Level.WARNING, "A scheduled task failed", exception);
            }
        }
    }

    /**
     * Prints a message as plain text, colour codes taken out, with its receiver's name.
     */
    public void print(String receiver, String message) {
        out.println(receiver + ": " + message.replaceAll(ChatColor.COLOR_CHAR + ".", ""));
    }

    @Override
    public void registerEvents(Listener listener, JavaPlugin owner) {
        listeners.add(listener);
    }

    @Override
    public BukkitTask runTask(JavaPlugin owner, Runnable runnable) {
        return schedule(runnable, 1, 0);
    }

    @Override
    public BukkitTask runTaskTimer(JavaPlugin owner, Runnable runnable, long delay, long period) {
        return schedule(runnable, Math.max(1, delay), Math.max(1, period));
    }

    private BukkitTask schedule(Runnable runnable, long delay, long period) {
        synchronized (tasks) {
            Task task = new Task(runnable, currentTick + delay, period);
            tasks.add(task);
            return task;
        }
    }

    /**
     * Calls each @EventHandler method whose parameter takes this event; a failing handler is
     * logged and the others still run.
     */
    private void fire(Object event) {
        for (Listener listener : List.copyOf(listeners)) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (ReflectiveOperationException exception) {
                        LOGGER.log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName() + " to " + listener, exception);
                    }
                }
            }
        }
    }

    private final class Task implements BukkitTask {

        private final Runnable runnable;
        private final long period;
        private long nextTick;

        private Task(Runnable runnable, long nextTick, long period) {
            this.runnable = runnable;
            this.nextTick = nextTick;
            this.period = period;
        }

        @Override
        public void cancel() {
            synchronized (tasks) {
                tasks.remove(this);
            }
        }
    }
}
