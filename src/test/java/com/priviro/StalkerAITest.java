/*
 * JUnit tests of the stalker's states per difficulty. Each test summons one harmless stalker with
 * every random chance off, places it along +z from Alex and turns Alex towards it or away. It then
 * ticks the server in multiples of 5 and checks the state and position. Later tests switch single
 * chances on to check teleports, jumps, lightning, view shake, the jumpscare, light sabotage and
 * sounds.
 */
package com.priviro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.priviro.entity.StalkerEntity;
import com.priviro.entity.StalkerEntity.State;

import org.bukkit.Location;
import org.junit.jupiter.api.Test;

/** The Stalker's AI per difficulty. One AI tick is 5 server ticks; Alex stands at (0.5, 64, 0.5). */
class StalkerAITest extends StandInTest {

    /** Summons a harmless stalker with every chance off, and puts it dz blocks along +z from Alex. */
    private StalkerEntity summon(String difficulty, double dz) {
        // Builds each key as name plus -chance, such as teleport-chance.
        for (String chance : new String[] {"teleport", "jump", "lightning", "jumpscare", "camera-shake"}) {
            set(chance + "-chance", 0.0);
        }
        set("difficulty", difficulty);
        set("damage", 0.0);
        run("join Alex", "op Alex", "time set 14000", "Alex: /ce spawn");
        // The first of Alex's stalkers; summon expects Alex to have none before it runs.
        StalkerEntity stalker = plugin.getStalkerManager().getStalkersFor(player("Alex")).get(0);
        place(stalker, dz);
        return stalker;
    }

    private void place(StalkerEntity stalker, double dz) {
        // Only z is offset; x and y match Alex.
        stalker.getEntity().teleport(new Location(server.getWorld(), 0.5, 64, 0.5 + dz));
    }

    /** Alex faces +z (towards the stalker) or -z (away). */
    private void look(boolean atIt) {
        // Yaw 0 faces +z and yaw 180 faces -z.
        run("tp Alex 0.5 64 0.5 " + (atIt ? "0" : "180") + " 0");
    }

    private double dz(StalkerEntity stalker) {
        return stalker.getEntity().getLocation().getZ() - 0.5;
    }

    @Test
    void easyStalksFreezesWhileWatchedAndChasesUpClose() {
        // Alex faces away, and five AI ticks of stalking bring the stalker inside 19.5.
        StalkerEntity stalker = summon("easy", 20);
        look(false);
        server.tick(25);
        assertEquals(State.STALKING, stalker.getCurrentState());
        assertTrue(dz(stalker) < 19.5, "closes in");
        // Once Alex watches, the stalker is WATCHING and holds the same z through 100 ticks, which
        // is twenty AI ticks.
        look(true);
        server.tick(5);
        double frozen = dz(stalker);
        server.tick(100);
        assertEquals(State.WATCHING, stalker.getCurrentState());
        assertEquals(frozen, dz(stalker));
        look(false);
        // At 5 blocks, with Alex facing away, it turns to CHASING within two AI ticks.
        place(stalker, 5);
        server.tick(10);
        assertEquals(State.CHASING, stalker.getCurrentState());
        place(stalker, 20);
        server.tick(5);
        assertEquals(State.STALKING, stalker.getCurrentState(), "gives up beyond 12 blocks");
    }

    @Test
    void midStopsWatchingAfterTenAiTicks() {
        // On mid, the watched stalker stays WATCHING through 5 + 45 ticks, even at 5 blocks, and
        // the next AI tick turns it to CHASING.
        StalkerEntity stalker = summon("mid", 20);
        look(false);
        server.tick(10);
        look(true);
        server.tick(5);
        assertEquals(State.WATCHING, stalker.getCurrentState());
        place(stalker, 5);
        server.tick(45);
        assertEquals(State.WATCHING, stalker.getCurrentState());
        server.tick(5);
        assertEquals(State.CHASING, stalker.getCurrentState());
    }

    @Test
    void highChasesFromTheStartAndNeverFreezes() {
        // High starts in CHASING before any tick, with 52 health and a dark red chestplate.
        StalkerEntity stalker = summon("high", 20);
        look(true);
        assertEquals(State.CHASING, stalker.getCurrentState());
        assertEquals(52.0, stalker.getEntity().getHealth(), 1e-9);
        assertEquals("LEATHER_CHESTPLATE dyed #500000", stalker.getEntity().getEquipment().getChestplate().toString());
        // 30 ticks are six AI ticks, enough to cover more than 15 blocks.
        server.tick(30);
        assertEquals(State.CHASING, stalker.getCurrentState());
        assertTrue(dz(stalker) < 5, "closed in at chase speed");
    }

    @Test
    void weepingAngelFreezesWhenSeenAndLungesWhenTheGazeBreaks() {
        // The weeping angel is watched from 20 blocks, freezes and stays at exactly 20 through 50
        // ticks; one AI tick after Alex looks away, it chases.
        StalkerEntity stalker = summon("weeping_angel", 20);
        look(true);
        server.tick(5);
        assertEquals(State.WATCHING, stalker.getCurrentState());
        server.tick(50);
        assertEquals(20.0, dz(stalker), 1e-9);
        look(false);
        server.tick(5);
        assertEquals(State.CHASING, stalker.getCurrentState());
    }

    @Test
    void hitsDealDamageTimesTheDifficultyMultiplierWithKnockback() {
        StalkerEntity stalker = summon("high", 1);
        // Alex looks straight up, so even the weeping angel keeps coming; a slower chase keeps it within reach,
        // and a sideways start keeps it from landing on Alex's exact spot.
        run("tp Alex 0.5 64 0.5 0 -90");
        stalker.getEntity().teleport(new Location(server.getWorld(), 0.8, 64, 1.5));
        set("chase-speed", 0.5);
        set("damage", 1.0);
        // Base damage 1.0 times each difficulty's multiplier gives 1.0, 1.3, 1.7 and 1.7 in the
        // log.
        for (String[] c : new String[][] {{"easy", "1.0"}, {"mid", "1.3"}, {"high", "1.7"}, {"weeping_angel", "1.7"}}) {
            set("difficulty", c[0]);
            // Clearing the log per difficulty lets each count see only that difficulty's first
            // hit, found within 20 ticks.
            server.log.clear();
            assertTrue(tickUntil(() -> logged("[damage] Alex takes") > 0, 20), c[0]);
            assertEquals(1, logged("[damage] Alex takes " + c[1] + " from ZOMBIE"), c[0]);
            assertEquals(1, logged(", 2.00, "), "knockback up 2");
        }
        assertEquals(State.CHASING, stalker.getCurrentState());
    }

    @Test
    void whileStalkingItTeleportsBehindAndJumpsByChance() {
        StalkerEntity stalker = summon("easy", 20);
        // Alex faces -z and looks up at a slant.
        run("tp Alex 0.5 64 0.5 180 -60");
        set("teleport-chance", 1.0);
        set("jump-chance", 1.0);
        // With teleport-chance 1, four AI ticks put the stalker on the +z side, between 3.5 and
        // 8.5 blocks behind Alex, standing at y 64. Each teleport plays a chain-break sound once.
        server.tick(20);
        assertTrue(dz(stalker) > 3.5 && dz(stalker) < 8.5, "behind Alex, who faces -z: " + dz(stalker));
        assertEquals(64.0, stalker.getEntity().getLocation().getY(), "on the ground, not in it");
        assertEquals(1, logged("[sound] Alex hears BLOCK_CHAIN_BREAK"));
        set("teleport-chance", 0.0);
        // With teleports off and the stalker back at 20, jump-chance 1 gives an upward push of
        // 0.8.
        place(stalker, 20);
        server.tick(40);
        assertEquals(1, logged("[velocity] " + stalker.getEntity().describe() + " is pushed (0.00, 0.80, 0.00)"));
    }

    @Test
    void whileChasingItStrikesLightningShakesTheViewAndJumpscaresOnce() {
        // High difficulty 3 blocks off, so the stalker chases.
        summon("high", 3);
        look(false);
        set("lightning-chance", 1.0);
        set("camera-shake-chance", 1.0);
        set("jumpscare-chance", 1.0);
        // Over 100 ticks, which is twenty AI ticks, flashes and view turns repeat. The jumpscare
        // title, blindness and slowness appear only once, for 60 ticks.
        server.tick(100);
        assertTrue(logged("[lightning] flash and thunder") >= 4);
        assertTrue(logged("[view] Alex's view turns") >= 10);
        assertEquals(1, logged("[title to Alex] DON'T LOOK BACK / It's right behind you..."));
        assertEquals(1, logged("[effect] Alex gets BLINDNESS (amplifier 0) for 60 ticks"));
        assertEquals(1, logged("[effect] Alex gets SLOWNESS (amplifier 2) for 60 ticks"));
        set("lightning-damage", true);
        server.log.clear();
        server.tick(20);
        assertTrue(logged("[lightning] strikes") > 0);
        assertTrue(logged("[damage] Alex takes 5.0") > 0);
    }

    @Test
    void lightsWithinTheSabotageRadiusGoOut() {
        summon("easy", 20);
        look(true);
        // The stalker stands at z 20.5. The torch, lantern and campfire near it, all within about
        // 3 blocks, go out: the first two break, and the campfire is only put out. The torch at z
        // 25, about 4.5 blocks off, stays.
        run("setblock 0 64 22 torch", "setblock 2 64 20 lantern", "setblock 0 65 18 campfire", "setblock 0 64 25 torch");
        server.tick(50);
        assertEquals(1, logged("[block] TORCH at (0.0, 64.0, 22.0) broken"));
        assertEquals(1, logged("[block] LANTERN at (2.0, 64.0, 20.0) broken"));
        assertEquals(1, logged("[block] CAMPFIRE out at (0.0, 65.0, 18.0)"));
        assertEquals("TORCH", server.getWorld().getType(0, 64, 25).name());
    }

    @Test
    void soundsFollowTheAudioSetting() {
        // On high, with Alex facing away, heartbeat sounds play. After audio-enabled is turned
        // off, 200 ticks pass without any sound.
        summon("high", 10);
        look(false);
        server.tick(100);
        assertTrue(logged("[sound] Alex hears ENTITY_WARDEN_HEARTBEAT") > 0);
        set("audio-enabled", false);
        server.log.clear();
        server.tick(200);
        assertEquals(0, logged("[sound] Alex hears"));
    }
}
