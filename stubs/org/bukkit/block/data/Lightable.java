// Stand-in for Paper 1.21.1's org.bukkit.block.data.Lightable: block state that can be lit or out.
package org.bukkit.block.data;

import org.bukkit.Material;

public class Lightable extends BlockData {
    private boolean lit = true;

    public Lightable(Material material) { super(material); }

    public boolean isLit() { return lit; }

    public void setLit(boolean lit) { this.lit = lit; }

    @Override
    public String toString() { return getMaterial() + (lit ? " lit" : " out"); }
}
