// Stand-in for the Citizens API's net.citizensnpcs.api.npc.NPC: a player-type NPC spawns as a Player entity of
// the stand-in world that is not an online player.
package net.citizensnpcs.api.npc;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;

public class NPC {
    private final EntityType type;
    private final String name;
    private final Map<Class<?>, Object> traits = new HashMap<>();
    private Player entity;

    NPC(EntityType type, String name) { this.type = type; this.name = name; }

    /**
     * Ignored here; in Citizens a protected NPC takes no damage.
     */
    public void setProtected(boolean isProtected) {}

    public <T> T getOrAddTrait(Class<T> trait) {
        return trait.cast(traits.computeIfAbsent(trait, c -> {
            try { return c.getDeclaredConstructor().newInstance(); }
            catch (ReflectiveOperationException e) { throw new IllegalArgumentException(e); }
        }));
    }

    public boolean spawn(Location at) {
        // Citizens spawns NPCs of any entity type; this stub throws for others.
        if (type != EntityType.PLAYER) throw new UnsupportedOperationException("The stand-in spawns player NPCs only");
        entity = new Player(name, at, false);
        at.getWorld().addEntity(entity);
        return true;
    }

    public boolean isSpawned() { return entity != null && entity.isValid(); }

    public Entity getEntity() { return entity; }

    public void destroy() {
        if (entity != null) entity.remove();
        Bukkit.getServer().log("[citizens] NPC '" + name + "' destroyed");
    }
}
