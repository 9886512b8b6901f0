// Stand-in for Citizens' net.citizensnpcs.trait.SkinTrait: the skin a player NPC shows.
package net.citizensnpcs.trait;

import org.bukkit.Bukkit;

public class SkinTrait {
    public void setSkinPersistent(String skinName, String signature, String data) {
        Bukkit.getServer().log("[citizens] NPC skin '" + skinName + "': signature " + signature + " value " + data);
    }
}
