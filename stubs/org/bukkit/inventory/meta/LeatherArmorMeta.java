// Stand-in for Paper 1.21.1's org.bukkit.inventory.meta.LeatherArmorMeta: the dye of leather armour.
package org.bukkit.inventory.meta;

import org.bukkit.Color;

public class LeatherArmorMeta extends ItemMeta {
    private Color color;

    public void setColor(Color color) { this.color = color; }

    @Override
    public String toString() { return color == null ? "" : " dyed " + color; }
}
