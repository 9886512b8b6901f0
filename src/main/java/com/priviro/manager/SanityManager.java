/*
 * Tracks a sanity score from 0 to 100 for each player on a repeating one-second timer started by
 * startTask. Each run drains sanity near a living Stalker or in darkness and regenerates it
 * otherwise. Low scores may add nausea or spawn a fake creeper. Those creepers are kept in a
 * shared list, so other code can recognise them with isHallucination and dismiss them with
 * removeHallucination. removeAll stops the timer and clears all state.
 */
package com.priviro.manager;

import com.priviro.Main;
import com.priviro.entity.StalkerEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;

public class SanityManager {
    private final Main plugin;
    /**
     * Players with no entry count as 100, which is full sanity.
     */
    private final Map<UUID, Double> playerSanity = new HashMap<>();
    /**
     * Holds only creepers spawned by spawnHallucination; dead or invalid ones are pruned at the
     * start of each run.
     */
    private final List<Entity> hallucinations = new ArrayList<>();
    /**
     * Null until startTask runs. After removeAll cancels it, startTask must be called again to
     * resume draining.
     */
    private BukkitRunnable sanityTask;
    private final Random random = new Random();

    public SanityManager(Main plugin) {
        this.plugin = plugin;
    }

    public void startTask() {
        sanityTask = new BukkitRunnable() {
            @Override
            public void run() {
                // Settings are read on every run, so a config reload applies from the next second.
                // While sanity is disabled, stored scores stay frozen.
                if (!plugin.getConfig().getBoolean("sanity-enabled", true)) return;

                double drainNear = plugin.getConfig().getDouble("sanity-drain-near-stalker", 2.0);
                double drainDark = plugin.getConfig().getDouble("sanity-drain-in-dark", 1.0);

                // Clean up stray hallucinations
                hallucinations.removeIf(e -> !e.isValid() || e.isDead());

                for (Player player : Bukkit.getOnlinePlayers()) {
                    // Creative and spectator players keep their current score unchanged.
                    if (player.getGameMode() == GameMode.CREATIVE || player.getGameMode() == GameMode.SPECTATOR) continue;

                    UUID uuid = player.getUniqueId();
                    double sanity = playerSanity.getOrDefault(uuid, 100.0);

                    boolean nearStalker = false;
                    StalkerManager sm = plugin.getStalkerManager();
                    if (sm != null) {
                        for (StalkerEntity stalker : sm.getStalkersFor(player)) {
                            // Only living stalkers tied to this player, in the same world and
                            // within 15 blocks count.
                            if (stalker.isAlive() && stalker.getEntity().getWorld().equals(player.getWorld())
                                    && stalker.getEntity().getLocation().distance(player.getLocation()) <= 15) {
                                nearStalker = true;
                                break;
                            }
                        }
                    }

                    // The light level is taken at the block the player stands in; values 0 to 3
                    // count as dark.
                    byte lightLevel = player.getLocation().getBlock().getLightLevel();
                    boolean inDark = lightLevel < 4;

                    // The else-if chain means the Stalker drain replaces the dark drain and does
                    // not add to it. With the defaults, a player in the dark beside a Stalker
                    // loses 2 per second, not 3; a lit, lone player gains 2.
                    if (nearStalker) {
                        sanity -= drainNear;
                    } else if (inDark) {
                        sanity -= drainDark;
                    } else {
                        sanity += 2.0; // Regen
                    }

                    // The score is clamped; for example 1 − 2 = −1 becomes 0, and 99 + 2 = 101
                    // becomes 100.
                    sanity = Math.max(0, Math.min(100, sanity));
                    playerSanity.put(uuid, sanity);

                    // Sanity Effects
                    if (sanity < 30 && random.nextDouble() < 0.1) {
                        player.addPotionEffect(new PotionEffect(PotionEffectType.NAUSEA, 100, 1, false, false));
                    }

                    // Below 15 there is a 5% chance per second of spawning a hallucination.
                    if (sanity < 15 && random.nextDouble() < 0.05) {
                        spawnHallucination(player);
                    }
                }
            }
        };
        // The first run comes after a 20-tick delay, then every 20 ticks, which is one second at
        // normal tick rate.
        sanityTask.runTaskTimer(plugin, 20L, 20L);
    }

    private void spawnHallucination(Player player) {
        Location loc = player.getLocation();
        // A random angle with a radius of 5 to 10 blocks gives the horizontal offset; for example
        // angle 0 with radius 7 moves +7 on z and 0 on x.
        double angle = random.nextDouble() * 2 * Math.PI;
        double distance = 5 + random.nextDouble() * 5;
        Location spawnLoc = loc.clone().add(Math.sin(angle) * distance, 0, Math.cos(angle) * distance);
        // The Y value is snapped to one above the highest block, so the creeper stands on the
        // surface.
        spawnLoc.setY(player.getWorld().getHighestBlockYAt(spawnLoc) + 1);

        // Don't spawn if too close
        if (spawnLoc.distanceSquared(loc) < 4) return;

        // The creeper is aimed at the player, silenced and given a long speed effect before it is
        // tracked.
        Creeper creeper = (Creeper) player.getWorld().spawnEntity(spawnLoc, EntityType.CREEPER);
        creeper.setTarget(player);
        creeper.setSilent(true);
        creeper.setCustomNameVisible(false);
        creeper.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 9999, 1, false, false));
        hallucinations.add(creeper);
    }

    /**
     * Membership uses the list's equals check, so it only matches creepers spawned and still
     * tracked here.
     */
    public boolean isHallucination(Entity entity) {
        return hallucinations.contains(entity);
    }

    public void removeHallucination(Entity entity) {
        // Only tracked entities get the smoke, the sound and removal; any other entity is left
        // alone.
        if (hallucinations.remove(entity)) {
            // Smoke effect
            Location loc = entity.getLocation();
            // Location.add changes loc itself, so the sound also plays at the raised point one
            // block up.
            loc.getWorld().spawnParticle(Particle.SMOKE, loc.add(0, 1, 0), 20, 0.5, 0.5, 0.5, 0.05);
            loc.getWorld().playSound(loc, Sound.ENTITY_ENDERMAN_TELEPORT, 1f, 0.5f);
            entity.remove();
        }
    }

    public void removeAll() {
        if (sanityTask != null && !sanityTask.isCancelled()) sanityTask.cancel();
        // Entities that are already invalid are skipped; the list is cleared either way.
        for (Entity e : hallucinations) if (e.isValid()) e.remove();
        hallucinations.clear();
        playerSanity.clear();
    }
}
