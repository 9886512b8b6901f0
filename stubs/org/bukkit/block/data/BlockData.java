// Stand-in for Paper 1.21.1's org.bukkit.block.data.BlockData: the state of a block.
package org.bukkit.block.data;

import org.bukkit.Material;

/**
 * Equality is identity here; Bukkit's equal block states compare equal.
 */
public class BlockData implements Cloneable {
    private final Material material;

    public BlockData(Material material) { this.material = material; }

    public Material getMaterial() { return material; }

    @Override
    public BlockData clone() {
        try { return (BlockData) super.clone(); } catch (CloneNotSupportedException e) { throw new AssertionError(e); }
    }

    @Override
    public String toString() { return material.toString(); }
}
