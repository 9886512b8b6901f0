// Stand-in for Paper 1.21.1's org.bukkit.entity.Player: an online player (or a Citizens NPC's player entity),
// whose messages, titles, sounds and view changes are printed to the log.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;

public class Player extends LivingEntity implements CommandSender {
    private final String name;
    private final UUID uuid;
    private final boolean npc;
    private boolean online;
    private GameMode gameMode = GameMode.SURVIVAL;

    /** A player; online is false for an NPC's player entity. */
    public Player(String name, Location location, boolean online) {
        super(EntityType.PLAYER, location);
        this.name = name;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.online = online;
        this.npc = !online;
    }

    public String getName() { return name; }

    public UUID getUniqueId() { return uuid; }

    public boolean isOnline() { return online; }

    public void quit() {
        online = false;
        removed = true;
    }

    public GameMode getGameMode() { return gameMode; }

    public void setGameMode(GameMode mode) { gameMode = mode; }

    @Override
    public boolean isOp() { return Bukkit.getServer().isOp(name); }

    public void setOp(boolean value) { Bukkit.getServer().setOp(name, value); }

    @Override
    public boolean hasPermission(String permission) { return Bukkit.getServer().hasPermission(this, permission); }

    @Override
    public void sendMessage(String message) { Bukkit.getServer().log("[to " + name + "] " + message); }

    /**
     * Fade times are ignored and only the text is logged.
     */
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        Bukkit.getServer().log("[title to " + name + "] " + title + " / " + subtitle);
    }

    public void playSound(Location at, Sound sound, float volume, float pitch) {
        Bukkit.getServer().log("[sound] " + name + " hears " + sound + " at " + at + " volume " + volume + " pitch " + pitch);
    }

    /**
     * Eye height is fixed at 1.62 blocks, where Paper uses the current pose, so sneaking or
     * swimming gives a lower eye.
     */
    public Location getEyeLocation() { return getLocation().add(0, 1.62, 0); }

    public void setRotation(float yaw, float pitch) {
        location.setYaw(yaw);
        location.setPitch(pitch);
        Bukkit.getServer().log(String.format("[view] %s's view turns to yaw %.1f pitch %.1f", name, yaw, pitch));
    }

    @Override
    public String describe() { return npc ? super.describe() : name; }
}
