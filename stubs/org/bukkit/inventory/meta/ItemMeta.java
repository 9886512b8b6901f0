// Stand-in for Paper 1.21.1's org.bukkit.inventory.meta.ItemMeta.
package org.bukkit.inventory.meta;

/**
 * Holds no data, unlike Paper's.
 */
public class ItemMeta implements Cloneable {
    @Override
    public ItemMeta clone() {
        try { return (ItemMeta) super.clone(); } catch (CloneNotSupportedException e) { throw new AssertionError(e); }
    }

    @Override
    public String toString() { return ""; }
}
