// Stand-in for Paper 1.21.1's org.bukkit.Bukkit: static access to the running stand-in Server.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import com.destroystokyo.paper.profile.PlayerProfile;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;

public final class Bukkit {
    private static Server server;

    private Bukkit() {}

    /**
     * Replaces any earlier server; Bukkit's own setter throws once a server is set.
     */
    static void setServer(Server running) { server = running; }

    public static Server getServer() { return server; }

    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }

    public static Player getPlayerExact(String name) { return server.getPlayerExact(name); }

    public static PluginManager getPluginManager() { return server.getPluginManager(); }

    public static PlayerProfile createProfile(UUID uuid, String name) { return new PlayerProfile(uuid, name); }
}
