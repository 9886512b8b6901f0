// Stand-in for the Citizens API's net.citizensnpcs.api.npc.NPCRegistry.
package net.citizensnpcs.api.npc;

import org.bukkit.Bukkit;
import org.bukkit.entity.EntityType;

public class NPCRegistry {
    public NPC createNPC(EntityType type, String name) {
        Bukkit.getServer().log("[citizens] NPC '" + name + "' of type " + type + " created");
        // The NPC is not kept, unlike Citizens.
        return new NPC(type, name);
    }
}
