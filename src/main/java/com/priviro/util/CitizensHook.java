package com.priviro.util;

import com.priviro.Main;

import net.citizensnpcs.api.CitizensAPI;
import net.citizensnpcs.api.npc.NPC;
import net.citizensnpcs.api.npc.NPCRegistry;
import net.citizensnpcs.trait.SkinTrait;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;

/**
 * Soft-dep bridge to Citizens. We only touch Citizens classes when the
 * plugin is actually present, so the main plugin loads fine on servers
 * without Citizens installed.
 *
 * We identify NPCs by holding a reference to the NPC object returned from
 * NPCRegistry#createNPC — that sidesteps trait lookup entirely.
 */
public final class CitizensHook {

    private CitizensHook() {}

    /**
     * Needs Citizens both loaded and enabled. Any Throwable while asking counts as unavailable.
     */
    public static boolean isAvailable() {
        try {
            return Bukkit.getPluginManager().getPlugin("Citizens") != null
                    && Bukkit.getPluginManager().isPluginEnabled("Citizens");
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Spawn a real player-type NPC with the given skin at the given location.
     * Returns the NPC object (opaquely) or null on failure.
     */
    public static Object spawnStalkerNPC(Location loc,
                                          String name,
                                          SkinUtil.SignedTextureBundle texture) {
        // Throwable, not Exception, is caught so that a linkage error from absent Citizens classes
        // also ends in null.
        try {
            NPCRegistry registry = CitizensAPI.getNPCRegistry();
            NPC npc = registry.createNPC(EntityType.PLAYER, name);
            // Unprotected, so Citizens does not shield the NPC from damage.
            npc.setProtected(false);

            // Apply skin traits — Citizens accepts signed values/signatures here.
            if (texture != null) {
                SkinTrait skinTrait = npc.getOrAddTrait(SkinTrait.class);
                // Citizens takes the signature before the value here. Swapping them breaks the
                // skin.
                skinTrait.setSkinPersistent("StalkerSkin", texture.signature, texture.value);
            }

            npc.spawn(loc);
            return npc;
        } catch (Throwable t) {
            Main m = Main.getInstance();
            if (m != null) {
                m.getLogger().warning("CitizensHook: spawn failed — " + t.getMessage());
            }
            return null;
        }
    }

    /**
     * Obtain the live Bukkit LivingEntity for a Citizens NPC handle.
     */
    public static LivingEntity getLivingEntity(Object npcHandle) {
        // Null for handles that are not NPCs, for despawned NPCs, and for entities that are not
        // living.
        if (npcHandle instanceof NPC npc) {
            if (!npc.isSpawned()) return null;
            return npc.getEntity() instanceof LivingEntity le ? le : null;
        }
        return null;
    }

    /** Despawn and destroy a Citizens NPC by handle. Silent no-op on failure. */
    public static void destroy(Object npcHandle) {
        if (npcHandle instanceof NPC npc) {
            // Errors are swallowed, and non-NPC handles including null are ignored, so callers may
            // destroy unconditionally.
            try { npc.destroy(); } catch (Throwable ignored) {}
        }
    }
}
