/*
 * JUnit tests of the sanity meter. The test reads SanityManager's private per-player map through
 * reflection, then traces rates by counting 20-tick runs: near a stalker, in the dark, regaining,
 * capped at 100, skipped for creative and spectator players or when disabled. It also covers the
 * nausea and hallucinations that low sanity brings, and shows that a hallucination vanishes on any
 * hit while a real creeper does not.
 */
package com.priviro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.priviro.manager.SanityManager;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.junit.jupiter.api.Test;

/** Sanity runs once a second (every 20 ticks); Alex stands at (0.5, 64, 0.5). */
class SanityTest extends StandInTest {

    @SuppressWarnings("unchecked")
    private double sanity() throws Exception {
        // Reflection on the field names sanityManager and playerSanity; renaming either field
        // breaks these tests.
        Field manager = Main.class.getDeclaredField("sanityManager");
        Field values = SanityManager.class.getDeclaredField("playerSanity");
        manager.setAccessible(true);
        values.setAccessible(true);
        // A player with no entry reads as 100, which is full sanity.
        return ((Map<UUID, Double>) values.get(manager.get(plugin))).getOrDefault(player("Alex").getUniqueId(), 100.0);
    }

    @Test
    void drainsNearTheStalkerElseInTheDarkElseRegains() throws Exception {
        set("damage", 0.0);
        set("spawn-chance", 0.0);
        // The stone at y 67 roofs Alex, so he stands in the dark.
        run("join Alex", "op Alex", "time set 14000", "setblock 0 67 0 stone", "Alex: /ce spawn");
        // Alex looks at the stalker 10 blocks away, so it freezes there; near wins over dark.
        plugin.getStalkerManager().getStalkersFor(player("Alex")).get(0).getEntity()
                .teleport(new Location(server.getWorld(), 0.5, 64, 10.5));
        // 100 ticks is five runs, and 100 falls to 90, so being near the stalker drains 2 per
        // second.
        server.tick(100);
        assertEquals(90.0, sanity(), 1e-9);
        run("ce removeall");
        // Five runs in the dark with no stalker take 90 to 85, a drain of 1 per second.
        server.tick(100);
        assertEquals(85.0, sanity(), 1e-9, "under the roof");
        run("setblock 0 67 0 air");
        // With the roof gone, five runs take 85 to 95, a regain of 2 per second.
        server.tick(100);
        assertEquals(95.0, sanity(), 1e-9, "night light is 4 under open sky: not dark");
        // 200 more ticks would add 20, but the value stops at 100.
        server.tick(200);
        assertEquals(100.0, sanity(), 1e-9, "never above 100");
    }

    @Test
    void creativeAndSpectatorPlayersAndSanityDisabledAreLeftAlone() throws Exception {
        run("join Alex", "setblock 0 67 0 stone", "gamemode creative Alex");
        // Each 60-tick wait is three runs; the roof stays over Alex throughout.
        server.tick(60);
        run("gamemode spectator Alex");
        server.tick(60);
        assertEquals(100.0, sanity(), 1e-9);
        run("gamemode survival Alex");
        set("sanity-enabled", false);
        server.tick(60);
        assertEquals(100.0, sanity(), 1e-9);
        set("sanity-enabled", true);
        // Three runs in the dark take 100 to 97.
        server.tick(60);
        assertEquals(97.0, sanity(), 1e-9);
    }

    @Test
    void lowSanityBringsNauseaAndHallucinationsThatVanishWhenHit() {
        set("sanity-drain-in-dark", 100.0);
        // A drain of 100 per second drops sanity almost at once. The symptoms are random, so the
        // wait allows up to 40,000 ticks for both nausea and a creeper spawn.
        run("join Alex", "setblock 0 67 0 stone");
        assertTrue(tickUntil(() -> logged("[effect] Alex gets NAUSEA") > 0 && logged("[spawn] CREEPER") > 0, 40_000));
        run("setblock 0 67 0 air");
        // The hallucinated creeper is taken to be the first entity in the world.
        LivingEntity hallucination = (LivingEntity) server.getWorld().getEntities().get(0);
        // Alex's hit removes the hallucination, and no damage is logged.
        run("hit Alex " + hallucination.getEntityId());
        assertFalse(hallucination.isValid());
        assertEquals(0, logged("[damage] CREEPER"));

        run("summon creeper 5 64 5");
        // The creeper with the highest entity ID above the hallucination's is the one just
        // summoned.
        Entity creeper = server.getWorld().getEntities().stream()
                .filter(e -> e.getType() == EntityType.CREEPER && e.getEntityId() > hallucination.getEntityId())
                .reduce((a, b) -> b).orElseThrow();
        // A real creeper stays valid and takes the full 1.0.
        run("hit Alex " + creeper.getEntityId());
        assertTrue(creeper.isValid());
        assertEquals(1, logged("[damage] CREEPER #" + creeper.getEntityId() + " takes 1.0 from Alex"));
    }

    @Test
    void aHallucinationThatHitsVanishesWithoutHurting() {
        set("sanity-drain-in-dark", 100.0);
        run("join Alex", "setblock 0 67 0 stone");
        assertTrue(tickUntil(() -> logged("[spawn] CREEPER") > 0, 40_000));
        Entity hallucination = server.getWorld().getEntities().get(0);
        // When the hallucination hits Alex, it vanishes and his health stays at 20.
        player("Alex").damage(3.0, hallucination);
        assertFalse(hallucination.isValid());
        assertEquals(20.0, player("Alex").getHealth());
    }
}
