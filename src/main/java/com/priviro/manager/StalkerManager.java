package com.priviro.manager;

import com.priviro.Main;
import com.priviro.entity.StalkerEntity;
import com.priviro.util.CitizensHook;
import com.priviro.util.SkinUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Manages stalker spawning, despawning, and tracking.
 * Each stalker hunts a single target player.
 */
public class StalkerManager {

    private final Main plugin;

    /**
     * Map of player UUID → list of active Stalker entities targeting that player.
     */
    private final Map<UUID, List<StalkerEntity>> activeStalkers = new HashMap<>();

    /**
     * Map of player UUID → last spawn timestamp (epoch ms).
     * Used for per-player spawn cooldown.
     */
    private final Map<UUID, Long> spawnCooldowns = new HashMap<>();

    private BukkitRunnable spawnTask;

    public StalkerManager(Main plugin) {
        this.plugin = plugin;
    }

    // Tracks whether a player was in an allowed time slot on the last check,
    // so we can detect a sunset/sunrise transition.
    private final Map<UUID, Boolean> lastTimeAllowed = new HashMap<>();

    /**
     * Starts the repeating spawn-check and cleanup tasks.
     */
    public void startTasks() {
        // Clamped to at least 1 tick. The default 40 ticks is 2 seconds.
        long interval = Math.max(1L, plugin.getConfig().getLong("spawn-check-interval", 40L));

        spawnTask = new BukkitRunnable() {
            @Override
            public void run() {
                // Dead stalkers are pruned first so they don't count toward max-mobs-per-player in
                // the gates below, and escaped ones get their re-hunt scheduled.
                cleanupDeadStalkers();

                // Despawn any active stalkers that are outside their allowed time slots.
                despawnIfWrongTimeOfDay();

                // === Time-of-day trigger ===
                // On each check we look whether any online player just crossed into a
                // valid time slot (e.g. sunset). When they do, we fire a spawn attempt
                // immediately so the Stalker appears right as night falls.
                detectTimeOfDayTransitions();

                for (Player player : Bukkit.getOnlinePlayers()) {
                    if (shouldSpawnFor(player)) {
                        spawnStalker(player);
                    }
                }
            }
        };
        // The first run happens after one interval, not immediately.
        spawnTask.runTaskTimer(plugin, interval, interval);
    }

    /**
     * Checks every online player to see whether they just crossed into a
     * valid spawn time-of-day window. If so, immediately attempts to spawn
     * a Stalker — the moment night falls, without waiting for the random roll.
     *
     * <p>Uses a per-player boolean flag {@code lastTimeAllowed} to detect
     * the false → true transition between checks.
     */
    private void detectTimeOfDayTransitions() {
        // These defaults (day false, night true) are repeated in despawnIfWrongTimeOfDay and
        // shouldSpawnFor and must stay in step with them.
        boolean allowDay   = plugin.getConfig().getBoolean("spawn-during-day",   false);
        boolean allowNight = plugin.getConfig().getBoolean("spawn-during-night", true);

        for (Player p : Bukkit.getOnlinePlayers()) {
            long time = p.getWorld().getTime();
            // getTime is the tick within the day (0 to 23999). Night is 13000 to 23000 inclusive,
            // the same window used in despawnIfWrongTimeOfDay and shouldSpawnFor.
            boolean isNight      = (time >= 13000 && time <= 23000);
            boolean nowAllowed   = (isNight && allowNight) || (!isNight && allowDay);

            // put returns the previous flag. A player's first check gives null, so joining or the
            // first run never counts as a transition.
            Boolean prev = lastTimeAllowed.put(p.getUniqueId(), nowAllowed);

            // Trigger only on the false → true edge (prev exists and was false)
            if (prev != null && !prev && nowAllowed) {
                // Reset their spawn cooldown so they're eligible immediately
                spawnCooldowns.remove(p.getUniqueId());
                // Skip the chance roll, but still respect game mode, whitelist, world and max-mobs gates
                if (passesPreSpawnGates(p)) {
                    spawnStalker(p);
                }
            }
        }
    }

    /**
     * Lightweight copy of the pre-spawn gate checks from {@link #shouldSpawnFor}
     * that DOESN'T check the spawn-chance roll, the time of day or the cooldown.
     * Used for event-triggered spawns which intentionally bypass the random gates.
     */
    private boolean passesPreSpawnGates(Player player) {
        GameMode gm = player.getGameMode();
        if (gm == GameMode.CREATIVE || gm == GameMode.SPECTATOR) return false;
        if (!isPlayerAllowed(player)) return false;
        if (!isWorldEnabled(player.getWorld().getName())) return false;
        int maxMobs = plugin.getConfig().getInt("max-mobs-per-player", 1);
        List<StalkerEntity> existing =
                activeStalkers.getOrDefault(player.getUniqueId(), Collections.emptyList());
        // Strictly less than, so max-mobs-per-player 0 blocks every spawn through this gate.
        return existing.size() < maxMobs;
    }

    /**
     * Checks on each spawn-check whether any active stalker is lingering outside its allowed
     * time window. If so, it immediately despawns it — e.g. when sunrise arrives
     * while a stalker is still around with spawn-during-day=false.
     */
    private void despawnIfWrongTimeOfDay() {
        boolean allowDay   = plugin.getConfig().getBoolean("spawn-during-day",   false);
        boolean allowNight = plugin.getConfig().getBoolean("spawn-during-night", true);

        for (List<StalkerEntity> list : activeStalkers.values()) {
            Iterator<StalkerEntity> iter = list.iterator();
            while (iter.hasNext()) {
                StalkerEntity s = iter.next();
                if (!s.isAlive()) continue;

                Player target = s.getTarget();
                // Stalkers whose target is offline are left in the list untouched.
                if (target == null || !target.isOnline()) continue;

                long time    = target.getWorld().getTime();
                boolean night = time >= 13000 && time <= 23000;
                boolean shouldVanish = (night && !allowNight) || (!night && !allowDay);

                if (shouldVanish) {
                    s.despawn();
                    // The stalker is removed here directly, so the next cleanupDeadStalkers never
                    // sees it and no re-hunt is scheduled for a time-of-day despawn.
                    iter.remove();
                }
            }
        }
    }

    /**
     * Returns {@code true} if this world is in the {@code enabled-worlds}
     * list, OR if the list is empty/absent (all worlds enabled by default).
     */
    private boolean isWorldEnabled(String worldName) {
        List<String> worlds = plugin.getConfig().getStringList("enabled-worlds");
        // Unlike player-whitelist, an empty enabled-worlds list means every world is allowed.
        if (worlds == null || worlds.isEmpty()) return true; // empty = all worlds
        return worlds.contains(worldName);
    }

    /**
     * Returns {@code true} if the given player is allowed to spawn/be hunted.
     *
     * <p>Players on the {@code safe-whitelist} are never eligible.
     * When {@code player-whitelist-enabled} is {@code false} (default) every
     * other player is eligible. When it is {@code true}, only players whose name is
     * present in {@code player-whitelist} are eligible.
     *
     * @param player the player to check
     * @return {@code true} if the player may be hunted
     */
    public boolean isPlayerAllowed(Player player) {
        // The safe whitelist wins over everything and is matched ignoring case. player-whitelist
        // uses an exact, case-sensitive name match.
        if (isSafeWhitelisted(player)) return false;
        if (!plugin.getConfig().getBoolean("player-whitelist-enabled", false)) return true;
        List<String> whitelist = plugin.getConfig().getStringList("player-whitelist");
        // If the whitelist is enabled but empty or absent, nobody is hunted.
        if (whitelist == null || whitelist.isEmpty()) return false;
        return whitelist.contains(player.getName());
    }

    public boolean isSafeWhitelisted(Player player) {
        return isSafeWhitelisted(player.getName());
    }

    public boolean isSafeWhitelisted(String name) {
        if (name == null) return false;
        List<String> safe = plugin.getConfig().getStringList("safe-whitelist");
        if (safe == null || safe.isEmpty()) return false;
        for (String entry : safe) {
            if (entry != null && entry.equalsIgnoreCase(name)) return true;
        }
        return false;
    }

    public List<String> getSafeWhitelist() {
        List<String> safe = plugin.getConfig().getStringList("safe-whitelist");
        // Returns a read-only copy, so callers cannot change the config list through it.
        return safe == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(safe));
    }

    public boolean addToSafeWhitelist(String name) {
        if (name == null || name.isBlank()) return false;
        // Works on a copy, writes it back with set, then saves the config to disk.
        List<String> current = new ArrayList<>(plugin.getConfig().getStringList("safe-whitelist"));
        for (String entry : current) {
            // A duplicate that differs only in case is refused with false and nothing is saved.
            if (entry != null && entry.equalsIgnoreCase(name)) return false;
        }
        current.add(name);
        plugin.getConfig().set("safe-whitelist", current);
        plugin.saveConfig();

        Player online = Bukkit.getPlayerExact(name);
        // A newly protected online player loses their stalkers and cooldown right away.
        // removeFromSafeWhitelist does not spawn anything back.
        if (online != null) removeForPlayer(online);
        return true;
    }

    public boolean removeFromSafeWhitelist(String name) {
        if (name == null || name.isBlank()) return false;
        List<String> current = new ArrayList<>(plugin.getConfig().getStringList("safe-whitelist"));
        boolean removed = current.removeIf(entry -> entry != null && entry.equalsIgnoreCase(name));
        if (!removed) return false;
        plugin.getConfig().set("safe-whitelist", current);
        plugin.saveConfig();
        return true;
    }

    /**
     * Determines if a stalker should spawn for this player.
     * Checks: creative/spectator, whitelist, enabled-worlds, time-of-day,
     * cooldown, max mobs, random chance.
     */
    private boolean shouldSpawnFor(Player player) {
        GameMode gm = player.getGameMode();
        if (gm == GameMode.CREATIVE || gm == GameMode.SPECTATOR) return false;

        // Whitelist check — skip if player is not explicitly allowed
        if (!isPlayerAllowed(player)) return false;

        // enabled-worlds gate — players in disallowed worlds are never hunted
        if (!isWorldEnabled(player.getWorld().getName())) return false;

        // Time-of-day check — use dedicated spawn-during-day / spawn-during-night config keys
        boolean allowDay   = plugin.getConfig().getBoolean("spawn-during-day",   false);
        boolean allowNight = plugin.getConfig().getBoolean("spawn-during-night", true);
        long time = player.getWorld().getTime();
        boolean isNight = (time >= 13000 && time <= 23000);
        if (isNight && !allowNight) return false;
        if (!isNight && !allowDay)  return false;

        // Check cooldown
        UUID uuid = player.getUniqueId();
        long cooldownTicks = plugin.getConfig().getLong("spawn-cooldown", 1200L);
        // Assumes 20 ticks per second, so the default 1200 ticks is 60000 ms, or 60 seconds.
        long cooldownMillis = cooldownTicks * 50L; // ticks to ms
        // With no entry, lastSpawn is 0, so the difference is huge and the cooldown is always
        // already over.
        long lastSpawn = spawnCooldowns.getOrDefault(uuid, 0L);
        if (System.currentTimeMillis() - lastSpawn < cooldownMillis) return false;

        // Check max mobs per player
        int maxMobs = plugin.getConfig().getInt("max-mobs-per-player", 1);
        List<StalkerEntity> playerStalkers = activeStalkers.getOrDefault(uuid, Collections.emptyList());
        if (playerStalkers.size() >= maxMobs) return false;

        // Random spawn chance
        double chance = plugin.getConfig().getDouble("spawn-chance", 0.1);
        // The roll is made once per check. With 0.1 and a 40-tick interval, this averages one
        // spawn per ten eligible checks, about 20 seconds. A value of 1 or more always passes, and
        // 0 or less never does.
        return Math.random() < chance;
    }

    /**
     * Spawns a new Stalker entity near the target player and assigns it as their
     * personal hunter.
     * Uses a Citizens NPC when enabled and available, otherwise a Zombie.
     */
    public void spawnStalker(Player player) {
        Location spawnLoc = findSpawnLocation(player);
        if (spawnLoc == null) return;

        World world = spawnLoc.getWorld();
        if (world == null) return;

        LivingEntity living = null;
        // This is kept as Object. Only CitizensHook interprets the NPC handle.
        Object rawNpcHandle = null; // stored so StalkerEntity can destroy it on despawn

        boolean useCitizens = plugin.getConfig().getBoolean("use-citizens", false)
                && CitizensHook.isAvailable();

        if (useCitizens) {
            String configName = plugin.getConfig().getString("stalker-name", "<dark_red>The Stalker</dark_red>");

            // Fetch the signed textures for the NPC skin.
            SkinUtil.SignedTextureBundle tex = SkinUtil.getSignedTextureBundle();

            rawNpcHandle = CitizensHook.spawnStalkerNPC(spawnLoc, configName, tex);
            if (rawNpcHandle != null) {
                living = CitizensHook.getLivingEntity(rawNpcHandle);
                // An NPC without a living entity is destroyed here so it isn't left behind
                // untracked. Then the Zombie fallback runs.
                if (living == null) {
                    CitizensHook.destroy(rawNpcHandle);
                    rawNpcHandle = null;
                }
            }
        }

        // This covers use-citizens off, Citizens unavailable, and a failed NPC spawn.
        if (living == null) {
            // Fallback: scary Zombie
            Zombie zombie = (Zombie) world.spawnEntity(spawnLoc, EntityType.ZOMBIE);
            zombie.setAI(false); // Plugin controls movement
            zombie.getPathfinder().stopPathfinding();
            living = zombie;
        }

        StalkerEntity stalker = new StalkerEntity(plugin, living, rawNpcHandle, player);

        // Register with player tracking
        UUID uuid = player.getUniqueId();
        activeStalkers.computeIfAbsent(uuid, k -> new ArrayList<>()).add(stalker);
        // The cooldown is stamped only after a successful spawn.
        spawnCooldowns.put(uuid, System.currentTimeMillis());

        // Weather storm at spawn (applies to whole world)
        if (plugin.getConfig().getBoolean("change-weather", true)) {
            // Weather is per world, so every player in that world gets the storm.
            world.setStorm(true);
            world.setThundering(true);
            int despawnSeconds = plugin.getConfig().getInt("despawn-time", 600);
            // Seconds to ticks: the default 600 seconds becomes 12000 ticks.
            world.setWeatherDuration(despawnSeconds * 20);
            world.setThunderDuration( // thunder till despawn
                despawnSeconds * 20);
        }

        plugin.getLogger().info("Spawned The Stalker for player: " + player.getName());
    }

    /**
     * Finds a valid spawn location 15–25 blocks from the player.
     *
     * <p><b>Direction:</b> the first 10 of 20 rays are directed in
     * a ±60° cone behind the player's facing direction so the stalker materialises
     * just out of their view. The remaining 10 rays are fully random.
     *
     * <p><b>Ground scan:</b> from 6 blocks above the player down to 12 blocks below,
     * takes the first (highest) slot whose block is solid and non-hazardous, with
     * two free, non-lava, non-water blocks above it.
     *
     * <p>Rejects candidates closer than 5 blocks to the player so the stalker
     * never teleports directly into their face.
     */
    private Location findSpawnLocation(Player player) {
        Location playerLoc = player.getLocation();
        World world = playerLoc.getWorld();
        if (world == null) return null;

        Random random = new Random();

        // Up to 20 attempts to find a spawn position
        for (int attempt = 0; attempt < 20; attempt++) {
            double angle;

            if (attempt < 10) {
                // Aim behind the player (yaw + 180) with a random offset between -60 and 60 degrees
                float yaw = playerLoc.getYaw(); //player's yaw (doesn't include pitch)
                // nextDouble() - 0.5 spans -0.5 to 0.5, so times 120 the offset is -60 to +60
                // degrees around yaw + 180.
                angle = Math.toRadians(yaw + 180.0 +  (random.nextDouble() - 0.5) * 120.0);
            } else {
                // if the search is too hard just go random
                angle = random.nextDouble() * 2 * Math.PI;
            }

            double distance = 15.0 + random.nextDouble() * 10.0;
            double x = playerLoc.getX() - Math.sin(angle) * distance;
            double z = playerLoc.getZ() + Math.cos(angle) * distance;

            int bx = (int) Math.floor(x);
            int bz = (int) Math.floor(z);

            // bx >> 4 is the chunk coordinate. Skipping unloaded chunks keeps getBlockAt from
            // loading them during the scan.
            if (!world.isChunkLoaded(bx >> 4, bz >> 4)) continue;

            int minY   = world.getMinHeight();
            int maxY   = world.getMaxHeight() - 2;
            int playerY = playerLoc.getBlockY();
            // Start the scan up to 6 blocks above the player (handles platforms/ledges)
            // and go down at most 12 blocks (handles cliffs/hills).
            int startY = Math.min(maxY,  playerY + 6);
            int endY   = Math.max(minY,  playerY - 12);

            Integer foundY = null;

            // scan top→bottom for a solid block with two free slots above it
            for (int y = startY; y >= endY; y--) {
                Material ground = world.getBlockAt(bx, y,     bz).getType();
                Material body   = world.getBlockAt(bx, y + 1, bz).getType();
                Material head   = world.getBlockAt(bx, y + 2, bz).getType();

                boolean groundOk = ground.isSolid()
                        && ground != Material.LAVA
                        && ground != Material.MAGMA_BLOCK
                        && ground != Material.CACTUS;
                boolean airBody  = body.isAir() || !body.isSolid()
                        && body != Material.LAVA && body != Material.WATER;
                boolean airHead  = head.isAir() || !head.isSolid()
                        && head != Material.LAVA && head != Material.WATER;

                // Pure air is taken first. Otherwise a non-solid body and head slot is accepted
                // only if neither is water or lava.
                if (groundOk && body.isAir() && head.isAir()) {
                    foundY = y + 1; // complete air — ideal
                    break;
                } else if (groundOk && airBody && airHead && body != Material.WATER && head != Material.WATER) {
                    foundY = y + 1; // safe to spawn here
                    break;
                }
            }

            // Slots within one block of the world floor are rejected.
            if (foundY != null && foundY > world.getMinHeight() + 1) {
                Location candidate = new Location(world, bx + 0.5, foundY, bz + 0.5);
                // Minimum 5-block distance from the player
                if (candidate.distanceSquared(playerLoc) < 25.0) continue;
                return candidate;
            }
        }

        // With null, spawnStalker returns without stamping the cooldown, so the next check may try
        // again.
        return null;
    }

    /**
     * Iterates all active stalkers, removes dead/despawned ones.
     * If a stalker despawned due to escape while its target is still online,
     * schedules a delayed re-hunt after {@code escape-rehunt-delay} seconds.
     */
    private void cleanupDeadStalkers() {
        for (List<StalkerEntity> list : activeStalkers.values()) {
            Iterator<StalkerEntity> iter = list.iterator();
            while (iter.hasNext()) {
                StalkerEntity s = iter.next();
                if (!s.isAlive()) {
                    // If this stalker despawned because the player escaped, schedule a re-hunt
                    if (s.isEscapeDespawn()) {
                        Player target = s.getTarget();
                        if (target != null && target.isOnline()) {
                            scheduleRehunt(target);
                        }
                    }
                    // The stalker is removed whether or not a re-hunt was scheduled.
                    iter.remove();
                }
            }
        }
    }

    /**
     * Schedules a new stalker to spawn near {@code player} after
     * {@code escape-rehunt-delay} seconds.
     *
     * <p>Uses Bukkit's {@link BukkitRunnable} so we respect the main-thread rule.
     * If the player logs off before the delay fires, the spawn is silently skipped.
     */
    private void scheduleRehunt(Player player) {
        long delaySeconds = plugin.getConfig().getLong("escape-rehunt-delay", 30L);
        // A delay of zero or less turns re-hunting off entirely.
        if (delaySeconds <= 0L) return; // re-hunt disabled in config

        // The default 30 seconds becomes 600 ticks.
        long delayTicks = delaySeconds * 20L;

        plugin.getLogger().info("[PriviRo] " + player.getName()
                + " escaped — Stalker returning in " + delaySeconds + " seconds.");

        new BukkitRunnable() {
            @Override
            public void run() {
                // Guard: player still online AND still in an enabled world when the delay fires
                if (!player.isOnline()) return;
                if (!isWorldEnabled(player.getWorld().getName())) {
                    plugin.getLogger().info("[PriviRo] Re-hunt cancelled for " + player.getName()
                            + " — not in an enabled world.");
                    return;
                }
                // spawnForRespawn ignores the cooldown but re-checks online state, whether the
                // player is alive, and the whitelist.
                spawnForRespawn(player);
            }
        }.runTaskLater(plugin, delayTicks);
    }

    /**
     * Removes every active stalker from every player and clears the tracking map
     * and all spawn cooldowns. Returns the total count removed.
     */
    public int removeAll() {
        int count = 0;
        for (List<StalkerEntity> list : activeStalkers.values()) {
            for (StalkerEntity stalker : list) {
                stalker.despawn();
                count++;
            }
            list.clear();
        }
        activeStalkers.clear();
        // Clearing cooldowns makes every player eligible again on the next check.
        spawnCooldowns.clear();
        return count;
    }

    /**
     * Removes all stalkers targeting a specific player and clears their spawn cooldown.
     * Returns the number of stalkers removed.
     */
    public int removeForPlayer(Player player) {
        UUID uuid = player.getUniqueId();
        List<StalkerEntity> list = activeStalkers.remove(uuid);
        // If the player has no entry, the method returns 0 and the spawn cooldown is left in
        // place.
        if (list == null) return 0;
        int count = 0;
        for (StalkerEntity stalker : list) {
            stalker.despawn();
            count++;
        }
        spawnCooldowns.remove(uuid);
        return count;
    }

    /**
     * Clears ALL player spawn cooldowns immediately.
     */
    public void resetCooldowns() {
        spawnCooldowns.clear();
    }

    /**
     * Spawns a fresh hunter for the player, ignoring the spawn cooldown,
     * as long as they are alive, online, in an enabled world and allowed to be hunted.
     */
    public void spawnForRespawn(Player player) {
        // Only online state, being alive, the world and the whitelist gates apply here. Game mode,
        // time of day, chance and max-mobs are not checked.
        if (!player.isOnline() || player.isDead()) return;

        // World gate — re-hunts respect enabled-worlds in the config
        if (!isWorldEnabled(player.getWorld().getName())) {
            plugin.getLogger().info("[Custom Entity] Skipping re-hunt for "
                    + player.getName() + " — world '" + player.getWorld().getName()
                    + "' is not in enabled-worlds.");
            return;
        }

        // Whitelist gate — if the player is not on the whitelist, never hunt them
        if (!isPlayerAllowed(player)) {
            plugin.getLogger().info("[Custom Entity] Skipping re-hunt for "
                    + player.getName() + " — player is not on the whitelist.");
            return;
        }

        // Clean up any remaining dead/despawned stalkers for this player
        UUID uuid = player.getUniqueId();
        // When the player has no entry, the new list is not stored, so removeIf on it has no
        // effect.
        List<StalkerEntity> existing = activeStalkers.getOrDefault(uuid, new ArrayList<>());
        existing.removeIf(s -> !s.isAlive());

        // Force spawn even if cooldown is active
        spawnCooldowns.remove(uuid);
        spawnStalker(player);
    }

    /**
     * Returns the list of active stalkers chasing the given player (empty if none).
     */
    public List<StalkerEntity> getStalkersFor(Player player) {
        // Returns the live tracked list when present, so changes to it alter tracking. The empty
        // fallback is immutable.
        return activeStalkers.getOrDefault(player.getUniqueId(), Collections.emptyList());
    }

    /**
     * Returns the total number of active stalkers across ALL players.
     */
    public int getTotalStalkerCount() {
        // Dead stalkers are counted until the next cleanupDeadStalkers prunes them.
        return activeStalkers.values().stream().mapToInt(List::size).sum();
    }
}
