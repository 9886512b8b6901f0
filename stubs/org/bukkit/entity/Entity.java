// Stand-in for Paper 1.21.1's org.bukkit.entity.Entity: an entity of the stand-in World.
package org.bukkit.entity;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.util.Vector;

public class Entity {
    private static int lastId;

    private final int id = ++lastId;
    private final EntityType type;
    protected Location location;
    protected boolean removed;
    private Component customName;

    public Entity(EntityType type, Location location) {
        this.type = type;
        this.location = location.clone();
    }

    public int getEntityId() { return id; }

    public EntityType getType() { return type; }

    public Location getLocation() { return location.clone(); }

    public World getWorld() { return location.getWorld(); }

    public boolean teleport(Location destination) {
        location = destination.clone();
        return true;
    }

    /**
     * The push is only logged and the entity does not move, unlike Paper.
     */
    public void setVelocity(Vector velocity) {
        Bukkit.getServer().log("[velocity] " + describe() + " is pushed " + velocity);
    }

    public void customName(Component name) { customName = name; }

    /**
     * Ignored here, as is setSilent; Paper applies both.
     */
    public void setCustomNameVisible(boolean visible) {}

    public void setSilent(boolean silent) {}

    public boolean isDead() { return false; }

    public boolean isValid() { return !removed && !isDead(); }

    public void remove() {
        if (removed) return;
        removed = true;
        Bukkit.getServer().log("[removed] " + describe() + " at " + location);
    }

    /** How the log names this entity: its type, id and name as plain text. */
    public String describe() {
        return type + " #" + id + (customName == null ? "" : " '" + PlainTextComponentSerializer.plainText().serialize(customName) + "'");
    }
}
