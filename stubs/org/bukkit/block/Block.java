// Stand-in for Paper 1.21.1's org.bukkit.block.Block: one block position of the stand-in World.
package org.bukkit.block;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Lightable;

/**
 * Equality here is identity; a server's blocks at one position are equal.
 */
public class Block {
    private final World world;
    private final int x, y, z;

    public Block(World world, int x, int y, int z) { this.world = world; this.x = x; this.y = y; this.z = z; }

    public Material getType() { return world.getType(x, y, z); }

    public void setType(Material type) { world.setType(x, y, z, type); }

    public Location getLocation() { return new Location(world, x, y, z); }

    public byte getLightLevel() { return world.getLightLevel(x, y, z); }

    public boolean breakNaturally() {
        Material type = getType();
        if (type.isAir()) return false;
        // Nothing drops here, only a log line; a server spawns the block's drops.
        setType(Material.AIR);
        Bukkit.getServer().log("[block] " + type + " at " + getLocation() + " broken, it drops as an item");
        return true;
    }

    /** A copy of the block's state; campfires are Lightable and lit until set otherwise. */
    public BlockData getBlockData() {
        BlockData stored = world.getBlockData(x, y, z);
        if (stored != null) return stored.clone();
        Material type = getType();
        return type == Material.CAMPFIRE || type == Material.SOUL_CAMPFIRE ? new Lightable(type) : new BlockData(type);
    }

    public void setBlockData(BlockData data) {
        world.setType(x, y, z, data.getMaterial());
        world.setBlockData(x, y, z, data.clone());
        Bukkit.getServer().log("[block] " + data + " at " + getLocation());
    }
}
