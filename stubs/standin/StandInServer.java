// The start: a console for the stand-in Paper server (org.bukkit.Server in stubs/), not a real server. It boots the
// server, loads the plug-in from plugin.yml, then reads commands from standard input until "stop" or end of input.
// Run with --citizens to enable the Citizens stand-in too.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;

public final class StandInServer {

    private StandInServer() {}

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("run"), Arrays.asList(args).contains("--citizens"));
        server.loadPlugin();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // Unlike Paper, where stop is a server command, the word is caught here and ends the loop
        // before dispatch, so server.stop then disables the plug-in.
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            if (line.isBlank()) continue;
            server.log("> " + line.strip());
            execute(server, line.stripLeading());
        }
        server.stop();
    }

    /** Carries out one console line: a server command, a player's action, or a command typed by a player. */
    public static void execute(Server server, String line) {
        String[] w = line.trim().split(" +");
        World world = server.getWorld();
        try {
            int colon = line.indexOf(": /");
            if (colon > 0) {
                // Unlike a Paper console, a line such as "name: /command" runs the command as that
                // online player.
                server.dispatch(player(server, line.substring(0, colon)), line.substring(colon + 3));
                return;
            }
            switch (w[0]) {
                case "join" -> server.join(w[1]);
                case "quit" -> server.quit(player(server, w[1]));
                case "op" -> player(server, w[1]).setOp(true);
                case "gamemode" -> player(server, w[2]).setGameMode(GameMode.valueOf(w[1].toUpperCase()));
                case "time" -> world.setTime(Long.parseLong(w[2]));
                // Unlike vanilla tp, yaw and pitch count only when both are given, and an eighth
                // word names the world.
                case "tp" -> player(server, w[1]).teleport(new Location(w.length > 7 ? server.getWorld(w[7]) : world,
                        num(w[2]), num(w[3]), num(w[4]),
                        w.length > 6 ? (float) num(w[5]) : 0f, w.length > 6 ? (float) num(w[6]) : 0f));
                case "setblock" -> world.getBlockAt((int) num(w[1]), (int) num(w[2]), (int) num(w[3]))
                        .setType(Material.valueOf(w[4].toUpperCase()));
                case "summon" -> world.spawnEntity(new Location(world, num(w[2]), num(w[3]), num(w[4])),
                        EntityType.valueOf(w[1].toUpperCase()));
                case "hit" -> hit(server, player(server, w[1]), Integer.parseInt(w[2]));
                case "tick" -> server.tick(Integer.parseInt(w[1]));
                case "status" -> status(server);
                case "tab" -> {
                    CommandSender sender = w[1].equals("console") ? server.getConsoleSender() : player(server, w[1]);
                    String partial = line.split(" +", 3)[2].replaceFirst("^/", "");
                    server.log("[tab] " + server.tabComplete(sender, partial));
                }
                // Dispatch knows only the commands declared in plugin.yml, so a vanilla command
                // not handled above answers "Unknown command", unlike Paper.
                default -> server.dispatch(server.getConsoleSender(), line.trim().replaceFirst("^/", ""));
            }
        } catch (RuntimeException e) {
            server.log("[console] could not run '" + line + "': " + e.getMessage());
        } finally {
            server.announce();
        }
    }

    private static Player player(Server server, String name) {
        Player p = server.getPlayerExact(name);
        if (p == null) throw new IllegalArgumentException("no player " + name + " is online");
        return p;
    }

    private static double num(String s) { return Double.parseDouble(s); }

    /** The player strikes an entity with a bare hand (1 damage). */
    private static void hit(Server server, Player player, int id) {
        for (Entity e : server.getWorld().getEntities()) {
            if (e.getEntityId() == id && e instanceof LivingEntity le) {
                le.damage(1.0, player);
                return;
            }
        }
        throw new IllegalArgumentException("no living entity #" + id);
    }

    private static void status(Server server) {
        World world = server.getWorld();
        server.log("[status] " + world.getName() + " time " + world.getTime());
        for (Player p : server.getOnlinePlayers()) {
            server.log(String.format("[status] %s at %s yaw %.1f pitch %.1f, health %.1f, %s%s, effects %s", p.getName(),
                    p.getLocation(), p.getLocation().getYaw(), p.getLocation().getPitch(), p.getHealth(),
                    p.getGameMode(), p.isOp() ? ", op" : "", p.getActivePotionEffects()));
        }
        for (Entity e : world.getEntities()) {
            if (!(e instanceof LivingEntity le)) continue;
            server.log(String.format("[status] %s at %s, health %.1f, %s", le.describe(), le.getLocation(),
                    le.getHealth(), le.getEquipment()));
        }
    }
}
