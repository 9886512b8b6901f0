// Stand-in for Paper 1.21.1's org.bukkit.inventory.EntityEquipment: what a living entity wears and holds.
package org.bukkit.inventory;

public class EntityEquipment {
    /**
     * Empty slots are null here, where Paper returns an air stack.
     */
    private ItemStack helmet, chestplate, leggings, boots, mainHand;

    public ItemStack getHelmet() { return helmet; }
    public ItemStack getChestplate() { return chestplate; }
    public ItemStack getLeggings() { return leggings; }
    public ItemStack getBoots() { return boots; }
    public ItemStack getItemInMainHand() { return mainHand; }

    public void setHelmet(ItemStack item) { helmet = item; }
    public void setChestplate(ItemStack item) { chestplate = item; }
    public void setLeggings(ItemStack item) { leggings = item; }
    public void setBoots(ItemStack item) { boots = item; }
    public void setItemInMainHand(ItemStack item) { mainHand = item; }

    // Nothing drops in the stand-in, so drop chances are accepted and not kept.
    public void setHelmetDropChance(float chance) {}
    public void setChestplateDropChance(float chance) {}
    public void setLeggingsDropChance(float chance) {}
    public void setBootsDropChance(float chance) {}
    public void setItemInMainHandDropChance(float chance) {}

    @Override
    public String toString() {
        return "helmet " + helmet + ", chestplate " + chestplate + ", leggings " + leggings
                + ", boots " + boots + ", main hand " + mainHand;
    }
}
