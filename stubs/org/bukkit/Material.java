// Stand-in for Paper 1.21.1's org.bukkit.Material: the materials the plug-in names, the ground and air of the
// stand-in world, a few blocks to build with, and the swords a user may name in sword-type.
package org.bukkit;

public enum Material {
    AIR(false), GRASS_BLOCK(true), DIRT(true), STONE(true), OAK_PLANKS(true), GLASS(true),
    TORCH(false), WALL_TORCH(false), LANTERN(true), SOUL_TORCH(false), SOUL_WALL_TORCH(false), SOUL_LANTERN(true),
    CAMPFIRE(true), SOUL_CAMPFIRE(true), LAVA(false), WATER(false), MAGMA_BLOCK(true), CACTUS(true),
    PLAYER_HEAD(true), LEATHER_CHESTPLATE(false), LEATHER_LEGGINGS(false), LEATHER_BOOTS(false),
    WOODEN_SWORD(false), STONE_SWORD(false), IRON_SWORD(false), GOLDEN_SWORD(false), DIAMOND_SWORD(false),
    NETHERITE_SWORD(false);

    private final boolean solid;

    Material(boolean solid) { this.solid = solid; }

    public boolean isSolid() { return solid; }

    public boolean isAir() { return this == AIR; }

    /** The material for a name such as "iron_sword" or "minecraft:iron_sword", or null. */
    public static Material matchMaterial(String name) {
        String key = name.trim().toUpperCase().replaceFirst("^MINECRAFT:", "").replaceAll("\\s+", "_");
        for (Material m : values()) if (m.name().equals(key)) return m;
        return null;
    }
}
