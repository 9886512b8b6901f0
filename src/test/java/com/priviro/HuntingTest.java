/*
 * JUnit tests of automatic hunting over server ticks. Settings are changed in memory with set
 * between batches of ticks, and then the number of stalkers in the world is counted. Separate
 * cases cover the spawn gates, the per-player cap and the cooldown, the nightfall spawn, daybreak,
 * and the ways a hunt ends: quit, death, the safe-whitelist, despawn time, escape and a change of
 * world.
 */
package com.priviro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Automatic hunting, its gates, and the ways a hunt ends (a spawn check runs every 40 ticks). */
class HuntingTest extends StandInTest {

    /**
     * Damage 0 keeps Alex alive when a stalker reaches him, because his death would end the hunt
     * early (see the death case below).
     */
    @BeforeEach
    void harmless() {
        set("damage", 0.0);
    }

    @Test
    void aSurvivalPlayerAtNightIsHuntedWithinOneCheckAndItStorms() {
        set("spawn-chance", 1.0);
        run("join Alex", "time set 14000");
        // With spawn-chance 1, the single spawn check in these 40 ticks always succeeds.
        server.tick(40);
        assertEquals(1, stalkers().size());
        assertEquals(1, logged("[weather] world: storm starts"));
    }

    @Test
    void eachGateKeepsTheStalkerAway() {
        set("spawn-chance", 1.0);
        // Time 1000 is day.
        run("join Alex", "time set 1000");
        server.tick(40);
        assertEquals(0, stalkers().size(), "by day");
        // Nightfall skips the roll but not the gates.
        run("time set 14000", "gamemode creative Alex");
        server.tick(40);
        assertEquals(0, stalkers().size(), "creative");
        run("gamemode spectator Alex");
        server.tick(40);
        assertEquals(0, stalkers().size(), "spectator");
        run("gamemode survival Alex");
        set("enabled-worlds", List.of("world_nether"));
        // Only world_nether is enabled, so the overworld is skipped. An empty list later allows
        // spawns again, so an empty list means no restriction.
        server.tick(40);
        assertEquals(0, stalkers().size(), "world not enabled");
        set("enabled-worlds", List.of());
        set("safe-whitelist", List.of("ALEX"));
        set("player-whitelist-enabled", true);
        set("player-whitelist", List.of("Alex"));
        // ALEX matches Alex regardless of case, and the safe-whitelist wins even though Alex is
        // also on the player-whitelist.
        server.tick(40);
        assertEquals(0, stalkers().size(), "safe-whitelisted, whatever else");
        set("safe-whitelist", List.of());
        set("player-whitelist", List.of("Steve"));
        // With the player-whitelist on and holding only Steve, Alex is not hunted.
        server.tick(40);
        assertEquals(0, stalkers().size(), "not on the player-whitelist");
        set("player-whitelist", List.of("Alex"));
        server.tick(40);
        assertEquals(1, stalkers().size(), "on the player-whitelist");
    }

    @Test
    void maxMobsAndTheCooldownLimitFurtherSpawns() {
        set("spawn-chance", 1.0);
        set("spawn-cooldown", 0);
        run("join Alex", "time set 14000");
        // With cooldown 0, these 120 ticks hold three checks, but the cap of 1 per player stops
        // the spawns after the first.
        server.tick(120);
        assertEquals(1, stalkers().size(), "max-mobs-per-player 1");
        set("max-mobs-per-player", 2);
        // With the cap raised to 2, the next check adds a second stalker.
        server.tick(40);
        assertEquals(2, stalkers().size());
        set("max-mobs-per-player", 3);
        set("spawn-cooldown", 1200);
        // A 1200-tick cooldown blocks both checks in these 80 ticks, even though the cap now
        // allows 3.
        server.tick(80);
        assertEquals(2, stalkers().size(), "within the cooldown");
    }

    @Test
    void nightfallBringsAStalkerWithoutTheRollAndDaybreakTakesItForGood() {
        set("spawn-chance", 0.0);
        set("escape-rehunt-delay", 1);
        // Spawn-chance is 0, so the only stalker can come from nightfall arriving, just after time
        // 12950.
        run("join Alex", "time set 12950");
        server.tick(80);
        assertEquals(1, stalkers().size());
        // Time 22980 is daybreak, and the stalker is removed.
        run("time set 22980");
        server.tick(80);
        assertEquals(0, stalkers().size());
        // 200 ticks is ten seconds, well past the 1-second re-hunt delay, yet nothing returns.
        server.tick(200);
        assertEquals(0, stalkers().size(), "no re-hunt after daybreak");
    }

    @Test
    void theStalkerGoesWhenItsTargetQuitsDiesOrIsMadeSafe() {
        // Quitting clears the stalker within 5 ticks, which is one AI tick.
        run("join Alex", "op Alex", "time set 14000", "Alex: /ce spawn", "quit Alex");
        server.tick(5);
        assertEquals(0, stalkers().size(), "quit");
        run("join Alex", "Alex: /ce spawn");
        set("safe-whitelist", List.of("alex"));
        server.tick(5);
        assertEquals(0, stalkers().size(), "safe-whitelisted");
        set("safe-whitelist", List.of());
        run("Alex: /ce spawn");
        // 100 damage kills Alex, and his death ends the hunt.
        player("Alex").damage(100, null);
        server.tick(5);
        assertEquals(0, stalkers().size(), "died");
    }

    @Test
    void despawnTimeEndsTheHunt() throws Exception {
        set("despawn-time", 0);
        run("join Alex", "op Alex", "time set 14000", "Alex: /ce spawn");
        // The sleep makes real time pass beyond a despawn-time of 0 before the next AI tick.
        Thread.sleep(5);
        server.tick(5);
        assertEquals(0, stalkers().size());
    }

    @Test
    void anEscapedTargetIsHuntedAgainAfterTheDelayUnlessItIsZero() {
        set("spawn-chance", 0.0);
        set("escape-rehunt-delay", 2);
        // A teleport to x 300, far from the stalker, counts as an escape.
        run("join Alex", "op Alex", "time set 14000", "Alex: /ce spawn", "tp Alex 300 64 0");
        server.tick(60);
        assertEquals(0, stalkers().size());
        assertEquals(1, logged("Alex escaped — Stalker returning in 2 seconds."));
        // One second later the stalker returns, within 25 blocks of Alex.
        server.tick(20);
        assertEquals(1, stalkers().size());
        assertTrue(distance(stalkers().get(0), player("Alex")) <= 25);

        set("escape-rehunt-delay", 0);
        // Back at the origin, Alex is far from the stalker again and escapes. With a delay of 0,
        // no stalker returns within 200 ticks.
        run("tp Alex 0.5 64 0.5");
        server.tick(200);
        assertEquals(0, stalkers().size());
    }

    @Test
    void aTargetWhoChangesWorldHasEscaped() {
        set("spawn-chance", 0.0);
        set("escape-rehunt-delay", 1);
        run("join Alex", "op Alex", "time set 14000", "Alex: /ce spawn");
        // Alex leaves after the stalker's AI tick at 15; at 20 the sanity check runs before the next one.
        server.tick(16);
        // Alex changes world to world_nether.
        run("tp Alex 0.5 64 0.5 0 0 world_nether");
        server.tick(60);
        // The change of world must not log any error.
        assertEquals(0, logged("[error]"));
        assertEquals(0, stalkers().size());
        assertEquals(1, logged("Alex escaped — Stalker returning in 1 seconds."));
        // Two spawn lines: the first from /ce spawn, the second from the re-hunt in the nether.
        assertEquals(2, logged("Spawned The Stalker for player: Alex"), "hunted again in the new world");
    }
}
