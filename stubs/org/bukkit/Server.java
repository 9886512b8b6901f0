// Stand-in for a Paper 1.21.1 server (org.bukkit.Server), not the real one: it loads the plug-in from plugin.yml,
// runs the scheduler on ticks, keeps one flat world, the players and the console, and prints what a player would
// see or hear to the log, one line each.
package org.bukkit;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.yaml.snakeyaml.Yaml;

public class Server {

    private static final class Task {
        final BukkitRunnable runnable;
        final long period;
        long next;
        Task(BukkitRunnable runnable, long next, long period) { this.runnable = runnable; this.next = next; this.period = period; }
    }

    /** Every line printed, for the tests to read. */
    public final List<String> log = new ArrayList<>();
    /** When true a tick lasts 50 ms of wall time, as on a real server (20 ticks a second). */
    public boolean paced = true;

    private final File runFolder;
    private final World world = new World("world");
    private final Map<String, World> worlds = new HashMap<>(Map.of("world", world));
    private final Map<String, Player> online = new LinkedHashMap<>();
    private final PluginManager pluginManager = new PluginManager();
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final Set<String> ops = new HashSet<>();
    private final List<Task> tasks = new ArrayList<>();
    private final List<Entity> fresh = new ArrayList<>();
    private long currentTick;
    private JavaPlugin plugin;

    /** Starts the server with its plug-ins folder under runFolder; with citizens, the Citizens stand-in is enabled. */
    public Server(File runFolder, boolean citizens) {
        this.runFolder = runFolder;
        Bukkit.setServer(this);
        if (citizens) pluginManager.enable(() -> "Citizens");
    }

    /** Loads the plug-in the way a server does: plugin.yml from the classpath, its main class, then onEnable. */
    @SuppressWarnings("unchecked")
    public JavaPlugin loadPlugin() throws Exception {
        Map<String, Object> description;
        try (InputStream in = Server.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        ((Map<String, Object>) description.getOrDefault("commands", Map.of()))
                .keySet().forEach(c -> commands.put(c.toLowerCase(), new PluginCommand()));
        ((Map<String, Map<String, Object>>) description.getOrDefault("permissions", Map.of()))
                .forEach((p, m) -> permissionDefaults.put(p, String.valueOf(m.get("default"))));
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(runFolder, "plugins/" + name));
        log("[" + name + "] Enabling " + name + " v" + description.get("version"));
        plugin.onEnable();
        pluginManager.enable(plugin);
        return plugin;
    }

    public void stop() {
        if (plugin != null) {
            log("[" + plugin.getName() + "] Disabling " + plugin.getName());
            plugin.onDisable();
            announce();
        }
        tasks.clear();
    }

    // ── What the plug-in calls ────────────────────────────────────────────────

    public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(online.values()); }

    public Player getPlayerExact(String name) { return online.get(name.toLowerCase()); }

    public PluginManager getPluginManager() { return pluginManager; }

    public PluginCommand getPluginCommand(String name) { return commands.get(name.toLowerCase()); }

    // ── The host's side ───────────────────────────────────────────────────────

    public World getWorld() { return world; }

    /** The world of that name, made when first asked for (the main world is "world"). */
    public World getWorld(String name) { return worlds.computeIfAbsent(name, World::new); }

    public ConsoleCommandSender getConsoleSender() { return console; }

    /** Ops stay ops when they quit and join again. */
    public boolean isOp(String name) { return ops.contains(name.toLowerCase()); }

    public void setOp(String name, boolean op) {
        if (op) ops.add(name.toLowerCase()); else ops.remove(name.toLowerCase());
    }

    /** Whether a player holds a permission, by its default in plugin.yml (undeclared ones are for ops). */
    public boolean hasPermission(Player player, String permission) {
        return switch (permissionDefaults.getOrDefault(permission, "op")) {
            case "true" -> true;
            case "false" -> false;
            case "not op" -> !player.isOp();
            default -> player.isOp();
        };
    }

    public Player join(String name) {
        Player player = new Player(name, new Location(world, 0.5, 64, 0.5), true);
        online.put(name.toLowerCase(), player);
        log("[join] " + name + " joined the game");
        return player;
    }

    public void quit(Player player) {
        online.remove(player.getName().toLowerCase());
        player.quit();
        log("[quit] " + player.getName() + " left the game");
    }

    /** Runs a command line (without its slash) for a sender, as the server's command map does. */
    public void dispatch(CommandSender sender, String line) {
        String[] words = line.trim().split(" +");
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        try {
            command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        } catch (Throwable t) {
            log("[error] /" + line + ": " + t);
            sender.sendMessage(ChatColor.RED + "An internal error occurred while attempting to perform this command");
        }
    }

    /** The completions the server offers for a partly typed command line (without its slash). */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] words = line.split(" ", -1);
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null || words.length == 1) return List.of();
        return command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    public void schedule(BukkitRunnable runnable, long delay, long period) {
        tasks.add(new Task(runnable, currentTick + Math.max(1, delay), period));
    }

    /** Lets n server ticks pass: the world time moves on one a tick and due tasks run. */
    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            long start = System.nanoTime();
            currentTick++;
            world.tick();
            for (Task task : new ArrayList<>(tasks)) {
                if (task.runnable.isCancelled() || task.next > currentTick) continue;
                if (task.period > 0) task.next += task.period; else task.runnable.cancel();
                try {
                    task.runnable.run();
                } catch (Throwable t) {
                    log("[error] a task of the plug-in threw " + t);
                    t.printStackTrace();
                }
            }
            tasks.removeIf(task -> task.runnable.isCancelled());
            announce();
            long left = 50 - (System.nanoTime() - start) / 1_000_000;
            if (paced && left > 0) {
                try { Thread.sleep(left); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            }
        }
    }

    // ── Entities and the log ──────────────────────────────────────────────────

    public void register(Entity entity) { fresh.add(entity); }

    public long getCurrentTick() { return currentTick; }

    /** Prints the entities spawned since the last call, once they carry their name: before the next line. */
    public void announce() {
        List<Entity> spawned = List.copyOf(fresh);
        fresh.clear();
        for (Entity e : spawned) log("[spawn] " + e.describe() + " at " + e.getLocation());
    }

    public void log(String line) {
        if (!fresh.isEmpty()) announce();
        line = ChatColor.stripColor(line);
        System.out.println(line);
        log.add(line);
    }
}
