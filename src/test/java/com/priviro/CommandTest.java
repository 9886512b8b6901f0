/*
 * JUnit tests that drive ce through console and player lines on a fresh server and temp directory
 * per test, which StandInTest supplies. They check the gate for operators, spawning, reload,
 * removeall, the whitelist and tab completion. Results are read from three places: the server log,
 * the entities in the world and config.yml on disk.
 */
package com.priviro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.inventory.EntityEquipment;
import org.junit.jupiter.api.Test;

class CommandTest extends StandInTest {

    /**
     * config.yml sits in the CustomEntity data folder inside this test's temp run directory.
     */
    private Path config() {
        return run.resolve("plugins/CustomEntity/config.yml");
    }

    @Test
    void startEnablesThePluginWritesItsConfigAndRegistersCe() throws Exception {
        assertTrue(server.getPluginManager().isPluginEnabled("CustomEntity"));
        // The default config written on enable sets difficulty to easy.
        assertTrue(Files.readString(config()).contains("difficulty: easy"));
        // A bare ce from the console prints the usage list, whose spawn line is checked.
        run("ce");
        assertEquals(1, logged("[to console] /ce spawn — Spawn The Stalker"));
    }

    @Test
    void onlyOpsAndTheConsoleGetPastTheGateAndBadInputGetsUsage() {
        // Alex is not an operator, so both /ce spawn and the bare /ce are refused, giving two
        // refusals and no stalker.
        run("join Alex", "Alex: /ce spawn", "Alex: /ce");
        assertEquals(2, logged("[to Alex] Only server operators (OPs) may use Custom Entity commands."));
        assertEquals(0, plugin.getStalkerManager().getTotalStalkerCount());
        // The console passes the gate but cannot spawn, since spawning needs a player. The usage
        // header appears once, from ce bogus, which shows that Alex's refused bare /ce never
        // reached the usage list.
        run("ce spawn", "ce bogus");
        assertEquals(1, logged("[to console] This command can only be used in-game."));
        assertEquals(1, logged("[to console] ━━━ Custom Entity v2.2 ━━━"));
    }

    @Test
    void spawnSummonsTheStalkerBehindThePlayerAndItClosesIn() {
        // Time 14000 is night, and yaw 90 turns Alex to face -x.
        run("join Alex", "op Alex", "time set 14000", "tp Alex 0.5 64 0.5 90 0", "Alex: /ce spawn");
        assertEquals(1, logged("[to Alex] The Stalker has been summoned..."));
        List<LivingEntity> stalkers = stalkers();
        assertEquals(1, stalkers.size());
        LivingEntity stalker = stalkers.get(0);
        double start = distance(stalker, player("Alex"));
        assertEquals(EntityType.ZOMBIE, stalker.getType());
        // The stalker lands between 14 and 26 blocks from Alex.
        assertTrue(start >= 14 && start <= 26, "spawned " + start + " blocks away");
        // Alex faces -x (yaw 90), so the first rays land on the +x side, behind Alex.
        assertTrue(stalker.getLocation().getX() > 0.5, "spawned at " + stalker.getLocation());
        // 40 health is the easy value; high difficulty gives 52, as the reload test shows.
        assertEquals(40.0, stalker.getHealth());
        EntityEquipment gear = stalker.getEquipment();
        assertEquals(Material.PLAYER_HEAD, gear.getHelmet().getType());
        // On easy the chestplate is dyed near black; on high it is dark red.
        assertEquals("LEATHER_CHESTPLATE dyed #0a0a0a", gear.getChestplate().toString());
        assertEquals(Material.IRON_SWORD, gear.getItemInMainHand().getType());

        set("teleport-chance", 0.0);
        set("jump-chance", 0.0);
        // With random teleports and jumps off, only walking moves the stalker, and over 100 ticks
        // it must cut the distance by more than 3 blocks.
        server.tick(100);
        assertTrue(distance(stalker, player("Alex")) < start - 3);
    }

    @Test
    void reloadRereadsTheConfigFile() throws Exception {
        // The file on disk is edited, not the config in memory, so only ce reload can pick up the
        // change.
        Files.writeString(config(), Files.readString(config()).replace("difficulty: easy", "difficulty: high"));
        run("ce reload", "join Alex", "op Alex", "Alex: /ce spawn");
        assertEquals(1, logged("[to console] [Custom Entity] Config reloaded."));
        // 52 health proves the reloaded difficulty, high, is in effect.
        assertEquals(52.0, stalkers().get(0).getHealth(), 1e-9);
    }

    @Test
    void removeAllRemovesEveryStalkerAndCountsThem() {
        // Two spawns, then removeall from the console, which reports the count it removed.
        run("join Alex", "op Alex", "Alex: /ce spawn", "Alex: /ce spawn", "ce removeall");
        assertEquals(1, logged("[Custom Entity] Removed 2 Stalker(s) from the world."));
        assertTrue(stalkers().isEmpty());
        // A second removeall finds nothing and still reports, with a count of 0.
        run("ce removeall");
        assertEquals(1, logged("[Custom Entity] Removed 0 Stalker(s) from the world."));
    }

    @Test
    void whitelistAddsRemovesAndListsIgnoringCase() throws Exception {
        // Whitelisting Alex removes the stalker already hunting him, and saves the list to
        // config.yml as a YAML list.
        run("join Alex", "op Alex", "Alex: /ce spawn", "ce whitelist add Alex");
        assertTrue(stalkers().isEmpty());
        assertTrue(Files.readString(config()).contains("safe-whitelist:\n- Alex"));
        // Lower-case alex counts as the same name, so nothing is added and the list still holds
        // one name.
        run("ce whitelist add alex", "ce whitelist list");
        assertEquals(1, logged("alex is already on the safe-whitelist."));
        assertEquals(1, logged("Safe-whitelisted players (1):"));
        // ALEX removes the entry the first time, and the second removal reports it missing. The
        // list is then empty, and add with no name prints the add usage line.
        run("ce whitelist remove ALEX", "ce whitelist remove ALEX", "ce whitelist list", "ce whitelist add");
        assertEquals(1, logged("ALEX is no longer protected"));
        assertEquals(1, logged("ALEX was not on the safe-whitelist."));
        assertEquals(1, logged("The safe-whitelist is empty."));
        assertEquals(1, logged("/ce whitelist add <player> — Protect a player"));
        assertFalse(Files.readString(config()).contains("- Alex"));
    }

    @Test
    void tabCompletesForThoseWhoMayRunTheCommand() {
        // In order: the console completes wh to whitelist, and non-operator Alex gets nothing.
        // Once Alex is an operator, A completes to the online Alex. After Steve is whitelisted,
        // remove with an empty prefix offers Steve, and r completes to remove.
        run("join Alex", "tab console ce wh", "tab Alex ce wh", "op Alex", "tab Alex ce whitelist add A",
                "ce whitelist add Steve", "tab console ce whitelist remove ", "tab console ce whitelist r");
        assertEquals(List.of("[tab] [whitelist]", "[tab] []", "[tab] [Alex]", "[tab] [Steve]", "[tab] [remove]"),
                server.log.stream().filter(l -> l.startsWith("[tab]")).toList());
    }
}
