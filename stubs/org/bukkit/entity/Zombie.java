// Stand-in for Paper 1.21.1's org.bukkit.entity.Zombie.
package org.bukkit.entity;

import com.destroystokyo.paper.entity.Pathfinder;
import org.bukkit.Location;

public class Zombie extends LivingEntity {
    private final Pathfinder pathfinder = new Pathfinder();

    public Zombie(Location location) { super(EntityType.ZOMBIE, location); }

    public void setRemoveWhenFarAway(boolean remove) {}

    public void setBaby(boolean baby) {}

    public void setShouldBurnInDay(boolean burn) {}

    /** Without AI the zombie moves only when the plug-in moves it (the stand-in never moves mobs by itself). */
    public void setAI(boolean ai) {}

    public Pathfinder getPathfinder() { return pathfinder; }
}
