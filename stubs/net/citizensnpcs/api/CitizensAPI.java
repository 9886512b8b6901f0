// Stand-in for the Citizens API's net.citizensnpcs.api.CitizensAPI: the NPC registry.
package net.citizensnpcs.api;

import net.citizensnpcs.api.npc.NPCRegistry;

public final class CitizensAPI {
    private static final NPCRegistry REGISTRY = new NPCRegistry();

    private CitizensAPI() {}

    public static NPCRegistry getNPCRegistry() { return REGISTRY; }
}
