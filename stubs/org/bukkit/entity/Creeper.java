// Stand-in for Paper 1.21.1's org.bukkit.entity.Creeper.
package org.bukkit.entity;

import org.bukkit.Location;

public class Creeper extends LivingEntity {
    public Creeper(Location location) { super(EntityType.CREEPER, location); }

    /**
     * Ignored here; Paper sets the creeper's target.
     */
    public void setTarget(LivingEntity target) {}
}
