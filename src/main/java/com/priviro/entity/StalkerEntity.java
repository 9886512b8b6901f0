/*
 * Runs one hostile stalker mob that hunts a single player. The constructor dresses the entity from
 * config and starts a task that repeats every five server ticks. Each run first checks whether the
 * hunt should end, then advances a four-state machine whose moves, sounds and effects depend on
 * the configured difficulty. The tick counter, jump flags and watch count are shared between that
 * task and the movement and effect helpers. Movement teleports the entity a step at a time,
 * snapped to nearby ground, and despawn stops the task and removes the entity or hands its NPC
 * handle to CitizensHook.
 */
package com.priviro.entity;

import com.priviro.Main;
import com.priviro.util.CitizensHook;
import com.priviro.util.SkinUtil;

import java.util.Random;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.ChatColor;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Lightable;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

public class StalkerEntity {

    /**
     * IDLE waits for the player to come within detection range, STALKING creeps closer and may
     * teleport, WATCHING freezes while being looked at, and CHASING runs in and attacks.
     */
    public enum State { IDLE, STALKING, WATCHING, CHASING }

    /**
     * Cosine of the widest angle between the player's view and the direction to the stalker that
     * still counts as looking; 0.95 is about 18 degrees off centre.
     */
    private static final double LOOK_DOT_THRESHOLD = 0.95;
    /**
     * Distance in blocks at which easy and mid leave IDLE for STALKING.
     */
    private static final double DETECTION_RANGE    = 40.0;
    /**
     * Within this distance stalking turns into a chase, while an easy or mid chase only drops back
     * beyond twice this (12 blocks), so between 6 and 12 blocks the current state holds.
     */
    private static final double CHASE_RANGE        = 6.0;
    /**
     * A jumpscare can only be rolled inside this distance, and only while chasing.
     */
    private static final double JUMPSCARE_RANGE    = 3.5;
    /**
     * Ten AI ticks is fifty server ticks, about 2.5 seconds at 20 ticks per second.
     */
    private static final int    MID_WATCH_TIMEOUT  = 10; // AI ticks before mid mode stops watching
    /**
     * Counted in moveTowardPlayer calls, not in AI runs, so the countdown pauses in any state that
     * does not move.
     */
    private static final int    JUMP_TICK_DURATION = 25;

    private final Main             plugin;
    private final LivingEntity     entity;
    /**
     * Non-null means an NPC-backed stalker: it gets no skull, armor or sword, and despawn passes
     * this handle to CitizensHook.destroy instead of removing the entity.
     */
    private final Object           npcHandle;
    private final Player           target;
    private       State            currentState;
    /**
     * Created and started at the end of the constructor; cancelled by despawn, or by the task
     * itself once the entity is gone.
     */
    private final BukkitRunnable   tickTask;
    private final Random           random;
    /**
     * Wall-clock milliseconds at construction, compared against despawn-time to cap the stalker's
     * lifetime.
     */
    private final long             spawnTime;

    /**
     * Set by the first jumpscare, so it fires at most once per stalker.
     */
    private boolean jumpscareTriggered = false;
    /**
     * Counts AI runs since spawn; most periodic sounds and rolls are gated by its remainder, e.g.
     * a remainder of 8 means every 40 server ticks.
     */
    private int     tickCounter        = 0;
    /**
     * Set only when the target gets beyond the escape radius, letting outside code tell an escape
     * apart from other ways the stalker ends.
     */
    private boolean escapeDespawn      = false;
    /**
     * While isJumping is set, moveTowardPlayer only counts jumpTicksRemaining down and does not
     * steer, so the jump velocity is not overwritten.
     */
    private boolean isJumping          = false;
    private int     jumpTicksRemaining = 0;
    /**
     * Reset to zero on every entry to and exit from WATCHING, and read only by the mid timeout.
     */
    private int     watchingTicks      = 0;

    /**
     * Builds a stalker without an NPC handle, so it receives the full skull, armor and sword
     * outfit.
     */
    public StalkerEntity(Main plugin, LivingEntity entity, Player target) {
        this(plugin, entity, null, target);
    }

    public StalkerEntity(Main plugin, LivingEntity entity,
                         Object npcHandle, Player target) {
        this.plugin    = plugin;
        this.entity    = entity;
        this.npcHandle = npcHandle;
        this.target    = target;
        this.random    = new Random();
        this.spawnTime = System.currentTimeMillis();

        // High and weeping_angel start already chasing, while easy and mid wait in IDLE until the
        // player is within DETECTION_RANGE.
        this.currentState = (getDifficulty().equals("high")
                || getDifficulty().equals("weeping_angel"))
                ? State.CHASING : State.IDLE;

        // Appearance is applied before the task is scheduled, so the first AI run already sees
        // full health and gear.
        applyAppearance();

        this.tickTask = buildTickTask();
        // The first run comes after 5 server ticks and then every 5, so one AI tick is a quarter
        // second at 20 ticks per second.
        tickTask.runTaskTimer(plugin, 5L, 5L);
    }

    // --- Difficulty helpers ---

    private String getDifficulty() {
        // Reads and normalises the loaded config on every call, so a changed value applies from
        // the next AI run; an unknown value is treated as easy and logs a warning each time it is
        // read.
        String d = plugin.getConfig().getString("difficulty", "easy")
                .toLowerCase().trim();
        return switch (d) {
            case "easy", "mid", "high", "weeping_angel" -> d;
            default -> { plugin.getLogger().warning("Unknown difficulty '" + d + "' — defaulting to 'easy'."); yield "easy"; }
        };
    }

    /**
     * Scales the stalk and chase speeds; for example, mid stalking at the default 0.25 moves 0.25
     * × 1.4 = 0.35 blocks per AI tick.
     */
    private double speedMultiplier() {
        return switch (getDifficulty()) {
            case "weeping_angel" -> 3.0;
            case "high"          -> 2.0;
            case "mid"           -> 1.4;
            default              -> 1.0;
        };
    }

    /**
     * Scales the damage setting; for example, high with the default 6.0 deals 6.0 × 1.7 = 10.2 per
     * hit.
     */
    private double damageMultiplier() {
        return switch (getDifficulty()) {
            case "weeping_angel", "high" -> 1.7;
            case "mid"                    -> 1.3;
            default                       -> 1.0;
        };
    }

    /**
     * Attacks land only when tickCounter is a multiple of this, so high and weeping_angel can hit
     * every 2 AI ticks (10 server ticks) and easy every 4 (20 server ticks).
     */
    private int attackCadence() {
        return switch (getDifficulty()) {
            case "weeping_angel", "high" -> 2;
            case "mid"                    -> 3;
            default                       -> 4;
        };
    }

    // --- Appearance ---

    private void applyAppearance() {
        String configName = plugin.getConfig()
                .getString("stalker-name", "<dark_red>The Stalker</dark_red>");
        // The name is parsed as MiniMessage text, so tags such as the default's colour tag become
        // styled text.
        entity.customName(MiniMessage.miniMessage().deserialize(configName));
        entity.setCustomNameVisible(true);
        // Silencing the mob leaves the explicit playSound calls below as the only sounds tied to
        // the stalker.
        entity.setSilent(true);

        // Only zombies get these settings, which stop the stalker from despawning at a distance,
        // spawning as a baby or burning in daylight.
        if (entity instanceof Zombie z) {
            z.setRemoveWhenFarAway(false);
            z.setBaby(false);
            z.setShouldBurnInDay(false);
        }

        double baseHealth = plugin.getConfig().getDouble("stalker-health", 40.0);
        // Only high gets the 1.3 health bonus, so the default 40 becomes 52; weeping_angel keeps
        // the base value.
        double maxHealth  = getDifficulty().equals("high")
                ? baseHealth * 1.3 : baseHealth;

        // The maximum is raised before setHealth because health cannot be set above the current
        // maximum; without the attribute, health is left untouched.
        AttributeInstance maxHealthAttr = entity.getAttribute(Attribute.GENERIC_MAX_HEALTH);
        if (maxHealthAttr != null) {
            maxHealthAttr.setBaseValue(maxHealth);
            entity.setHealth(maxHealth);
        }

        boolean isPlayerNPC = (npcHandle != null);
        ItemStack head = null;
        if (!isPlayerNPC) {
            String dropboxUrl = plugin.getConfig().getString("dropbox-url", "");
            // The skull is built from the configured URL, and a null result leaves the helmet slot
            // as it was.
            head = SkinUtil.buildSkullFromDropbox(dropboxUrl);
        }

        EntityEquipment equipment = entity.getEquipment();
        if (equipment != null) {
            if (!isPlayerNPC && head != null) {
                equipment.setHelmet(head);
                // A drop chance of 0 keeps the skull from dropping when the stalker dies.
                equipment.setHelmetDropChance(0f);
            }

            // Armor tint as RGB: high is dark red (80,0,0), mid is a near-black red, and easy and
            // weeping_angel fall to the near-black default.
            int[] colors = switch (getDifficulty()) {
                case "high" -> new int[]{80,  0,  0};
                case "mid"  -> new int[]{40,  5,  5};
                default     -> new int[]{10, 10, 10};
            };

            if (!isPlayerNPC) {
                equipment.setChestplate(createDyedLeather(Material.LEATHER_CHESTPLATE, colors[0], colors[1], colors[2]));
                equipment.setLeggings(createDyedLeather(Material.LEATHER_LEGGINGS,  colors[0], colors[1], colors[2]));
                equipment.setBoots(createDyedLeather(Material.LEATHER_BOOTS,        colors[0], colors[1], colors[2]));

                String swordTypeName = plugin.getConfig().getString("sword-type", "IRON_SWORD");
                // An unmatched name falls back to an iron sword instead of leaving the hand empty.
                Material swordMaterial = Material.matchMaterial(swordTypeName);
                if (swordMaterial == null) {
                    plugin.getLogger().warning("Invalid sword-type '" + swordTypeName + "' — defaulting to IRON_SWORD");
                    swordMaterial = Material.IRON_SWORD;
                }
                equipment.setItemInMainHand(new ItemStack(swordMaterial));

                // The drop chances are set inside a try, so equipment that throws
                // UnsupportedOperationException still keeps the armor and sword already given.
                try {
                    equipment.setChestplateDropChance(0f);
                    equipment.setLeggingsDropChance(0f);
                    equipment.setBootsDropChance(0f);
                    equipment.setItemInMainHandDropChance(0f);
                } catch (UnsupportedOperationException ignored) {}
            }
        }
    }

    /**
     * Casts the meta to LeatherArmorMeta, so the material must be leather armor; each RGB
     * component must lie in 0 to 255 for Color.fromRGB.
     */
    private ItemStack createDyedLeather(Material material, int r, int g, int b) {
        ItemStack item = new ItemStack(material);
        LeatherArmorMeta meta = (LeatherArmorMeta) item.getItemMeta();
        if (meta != null) { meta.setColor(Color.fromRGB(r, g, b)); item.setItemMeta(meta); }
        return item;
    }

    // --- Tick task ---

    private BukkitRunnable buildTickTask() {
        // Every ending check returns before tickAI, so a stalker that ends on this run takes no
        // further action.
        return new BukkitRunnable() {
            @Override
            public void run() {
                // Incremented before any check, so the first AI run sees 1.
                tickCounter++;

                // A dead or removed entity only stops the task, since there is nothing left to
                // remove.
                if (!entity.isValid() || entity.isDead()) { cancel(); return; }

                // A logged-out or dead target ends the hunt and removes the stalker.
                if (!target.isOnline() || target.isDead()) { despawn(); cancel(); return; }

                // Target is whitelisted as safe
                if (plugin.getStalkerManager() != null
                        && plugin.getStalkerManager().isSafeWhitelisted(target)) {
                    // A whitelisted target gets the stalker removed on its next run, whatever
                    // state the hunt is in.
                    despawn(); cancel(); return;
                }

                // Keep air full so the entity does not drown
                try { entity.setRemainingAir(entity.getMaximumAir()); } catch (Throwable ignored) {}

                // A target in another world counts as beyond any escape radius: the distance
                // between two worlds cannot be measured.
                double dist = entity.getWorld().equals(target.getWorld())
                        ? entity.getLocation().distance(target.getLocation()) : Double.POSITIVE_INFINITY;

                // Example: with the default 80, a player 80.5 blocks away, or in another world,
                // sets escapeDespawn and removes the stalker.
                double escapeRadius = plugin.getConfig().getDouble("escape-radius", 80.0);
                if (dist > escapeRadius) {
                    escapeDespawn = true;
                    despawn(); cancel(); return;
                }

                // despawn-time is in seconds, so the default 600 removes the stalker after ten
                // minutes whatever its state.
                long maxAge = plugin.getConfig().getLong("despawn-time", 600L) * 1000L;
                if (System.currentTimeMillis() - spawnTime > maxAge) {
                    despawn(); cancel(); return;
                }

                // The AI gets the same distance the ending checks used on this run.
                tickAI(dist);

                // Every 8 AI runs, which is every 40 server ticks, the ambient smoke and sound
                // roll happen.
                if (tickCounter % 8 == 0) spawnAmbientParticles();
            }
        };
    }

    // --- AI tick ---

    private void tickAI(double distToPlayer) {
        // Difficulty and the look test are computed once before sounds and sabotage, so every
        // branch works from the same snapshot, and the switch changes state at most once per run.
        String diff         = getDifficulty();
        boolean playerLooking = isPlayerLooking();

        // --- Shared audio (skipped if disabled) ---
        if (plugin.getConfig().getBoolean("audio-enabled", true)) {

            // Heartbeat — faster and louder the closer the stalker gets
            if (distToPlayer <= 20.0) {
                // interval counted in AI ticks
                int  heartbeatInterval = distToPlayer <= 8 ? 10 : distToPlayer <= 15 ? 20 : 40;
                // Three bands: within 8 blocks it beats every 10 AI ticks at volume 1.5 and pitch
                // 1.3, within 15 every 20 at 1.0, and up to 20 every 40 at 0.5; e.g. at 12 blocks
                // it plays when tickCounter is a multiple of 20.
                float heartbeatVolume  = distToPlayer <= 8 ? 1.5f : distToPlayer <= 15 ? 1.0f : 0.5f;
                float heartbeatPitch   = distToPlayer <= 8 ? 1.3f : 1.0f;

                if (tickCounter % heartbeatInterval == 0) {
                    target.playSound(target.getLocation(),
                            Sound.ENTITY_WARDEN_HEARTBEAT, heartbeatVolume, heartbeatPitch);
                }
            }

            // Eerie whisper while stalking
            if (currentState == State.STALKING && tickCounter % 30 == 0) {
                // The sound comes from the stalker's position but Player.playSound sends it to the
                // target alone.
                target.playSound(entity.getLocation(),
                        Sound.PARTICLE_SOUL_ESCAPE, 0.6f, 0.3f);
            }

            // Cave ambience when stalker is nearby (psychological dread)
            if (distToPlayer <= 20.0 && tickCounter % 60 == 0 && random.nextDouble() < 0.3) {
                // A 30% roll every 60 AI runs (300 server ticks) while within 20 blocks, in any
                // state.
                target.playSound(target.getLocation(),
                        Sound.AMBIENT_CAVE, 0.8f, 0.5f);
            }

            // Portal sound while stalking
            if (currentState == State.STALKING && tickCounter % 50 == 0 && random.nextDouble() < 0.25) {
                target.playSound(entity.getLocation(),
                        Sound.BLOCK_PORTAL_AMBIENT, 0.4f, 0.3f);
            }

            // Warden roar when chasing (random chance to add terror)
            if (currentState == State.CHASING && distToPlayer <= 10.0 && tickCounter % 40 == 0 && random.nextDouble() < 0.2) {
                // A 20% roll every 40 AI runs, only while chasing within 10 blocks.
                target.playSound(entity.getLocation(),
                        Sound.ENTITY_WARDEN_ROAR, 0.7f, 0.6f);
            }

            // Warden sniff when very close
            if (distToPlayer <= 5.0 && tickCounter % 15 == 0) {
                // Within 5 blocks this plays every 15 AI runs in any state.
                target.playSound(entity.getLocation(),
                        Sound.ENTITY_WARDEN_SNIFF, 0.8f, 0.4f);
            }
        }

        // --- Shared sabotage: extinguish torches near stalker ---
        if (plugin.getConfig().getBoolean("sabotage-enabled", true) && tickCounter % 10 == 0) {
            // Runs every 10 AI runs in any state, including IDLE, and centres on the stalker
            // rather than the player.
            sabotageEnvironment();
        }

        switch (currentState) {

            // High and weeping_angel leave IDLE for a chase at any distance.
            case IDLE -> {
                if (diff.equals("high") || diff.equals("weeping_angel")) {
                    currentState = State.CHASING;
                } else if (distToPlayer <= DETECTION_RANGE) {
                    currentState = State.STALKING;
                }
            }

            case STALKING -> {
                if (diff.equals("high") || diff.equals("weeping_angel")) {
                    // The return skips the rest of this run, so the chase begins on the next one.
                    currentState = State.CHASING; return;
                }
                // Being looked at beats closeness: a watched stalker inside chase range freezes
                // instead of attacking.
                if (playerLooking) {
                    currentState = State.WATCHING;
                    watchingTicks = 0;
                } else if (distToPlayer <= CHASE_RANGE) {
                    currentState = State.CHASING;
                } else {
                    // Example: mid stalks at 0.35 blocks per AI tick, about 1.4 blocks per second.
                    double stalkSpeed = plugin.getConfig()
                            .getDouble("stalk-speed", 0.25) * speedMultiplier();
                    moveTowardPlayer(stalkSpeed);

                    // Rolled every 4 runs; at the default 0.20 that averages one teleport per 20
                    // AI runs, about every 5 seconds, while stalking unseen beyond chase range.
                    if (tickCounter % 4 == 0) {
                        double teleportChance = plugin.getConfig()
                                .getDouble("teleport-chance", 0.20);
                        if (random.nextDouble() < teleportChance) teleportBehindPlayer();
                    }

                    // Occasional surprise jump
                    if (tickCounter % 12 == 0) {
                        // Called after the move, so a successful jump makes the following moves
                        // skip steering.
                        tryJump();
                    }
                }
            }

            case WATCHING -> {
                // A high stalker leaves WATCHING for a chase at once.
                if (diff.equals("high")) {
                    currentState = State.CHASING;
                    watchingTicks = 0; return;
                }

                watchingTicks++;

                // Mid: stop watching after timeout
                if (diff.equals("mid") && watchingTicks >= MID_WATCH_TIMEOUT) {
                    currentState = (distToPlayer <= CHASE_RANGE)
                            ? State.CHASING : State.STALKING;
                    watchingTicks = 0; return;
                }

                // Stay frozen — rotate to face player
                Location facingLoc = entity.getLocation();
                facingLoc.setDirection(target.getLocation().toVector()
                        .subtract(facingLoc.toVector()).normalize());
                // Teleporting to its own spot with a new direction turns the stalker to face the
                // player without moving it.
                entity.teleport(facingLoc);

                // Player looked away
                if (!playerLooking) {
                    // Weeping_angel always resumes the chase once unseen; easy and mid choose
                    // chase or stalk by the 6-block range.
                    currentState = diff.equals("weeping_angel")
                            ? State.CHASING
                            : (distToPlayer <= CHASE_RANGE ? State.CHASING : State.STALKING);
                    watchingTicks = 0;
                }
            }

            case CHASING -> {
                // Weeping_angel freezes whenever it is looked at mid-chase, and the return skips
                // this run's move and attack.
                if (diff.equals("weeping_angel") && playerLooking) {
                    currentState = State.WATCHING;
                    watchingTicks = 0; return;
                }
                // Easy and mid give up the chase beyond 12 blocks, while high and weeping_angel
                // keep chasing out to the escape radius.
                if (!diff.equals("high") && !diff.equals("weeping_angel")
                        && distToPlayer > CHASE_RANGE * 2) {
                    currentState = State.STALKING; return;
                }

                // At defaults, high chases at 1.5 × 2.0 = 3.0 blocks per AI tick, capped in
                // moveTowardPlayer so it stops about a block short.
                double chaseSpeed = plugin.getConfig()
                        .getDouble("chase-speed", 1.5) * speedMultiplier();
                moveTowardPlayer(chaseSpeed);

                // A hit needs both a distance within 2 blocks and a cadence tick; the damage is
                // credited to the stalker, and knockback follows each hit.
                if (distToPlayer <= 2.0 && tickCounter % attackCadence() == 0) {
                    double damage = plugin.getConfig()
                            .getDouble("damage", 6.0) * damageMultiplier();
                    target.damage(damage, entity);
                    knockbackPlayer();
                }

                if (tickCounter % 4 == 0) {
                    double lightningChance = plugin.getConfig()
                            .getDouble("lightning-chance", 0.15);
                    // High doubles the lightning chance, so the default 0.15 becomes 0.30 per
                    // roll, rolled every 4 AI runs.
                    if (diff.equals("high")) lightningChance *= 2.0;
                    if (random.nextDouble() < lightningChance) triggerLightning();
                }

                // Viewpoint swaying every 2 AI ticks
                if (tickCounter % 2 == 0) {
                    // Each successful roll starts its own shake task, so shakes overlap when
                    // camera-shake-duration exceeds the 10 server ticks between rolls.
                    triggerCameraShake();
                }

                // Occasional jump while chasing
                if (tickCounter % 12 == 0) {
                    tryJump();
                }

                // Rolled on every AI run inside 3.5 blocks until the first success, after which
                // the flag blocks further rolls.
                if (!jumpscareTriggered && distToPlayer <= JUMPSCARE_RANGE) {
                    double jumpscareChance = plugin.getConfig()
                            .getDouble("jumpscare-chance", 0.30);
                    if (random.nextDouble() < jumpscareChance) triggerJumpscare();
                }
            }
        }
    }

    // --- Movement ---

    private void moveTowardPlayer(double speed) {
        // After a jump, the next 25 calls only count down while the velocity set by tryJump
        // carries the entity.
        if (isJumping) {
            jumpTicksRemaining--;
            if (jumpTicksRemaining <= 0) isJumping = false;
            return; // Do not override horizontal velocity while jumping
        }

        Location myLoc     = entity.getLocation();
        Location playerLoc = target.getLocation();

        // The step stops a block short of the player, so a fast chase does not overshoot.
        double step = Math.min(speed, myLoc.distance(playerLoc) - 1.0);
        // Below one block of distance the step is negative and the move goes away from the player;
        // e.g. at 0.6 blocks the step is -0.4.
        Vector direction = playerLoc.toVector().subtract(myLoc.toVector()).normalize().multiply(step);
        Location newLoc = myLoc.clone().add(direction);

        // Anchor to ground so zombie doesn't float or sink
        newLoc.setY(getGroundY(newLoc));

        // The direction is set after the Y snap so the stalker faces the player from its final
        // spot, and the teleport moves it without physics.
        newLoc.setDirection(playerLoc.toVector().subtract(newLoc.toVector()));
        entity.teleport(newLoc);
    }

    /**
     * Checks the block at the spot and up to three below, returning one above the first solid;
     * e.g. at Y 65.0 with air at 65 and stone at 64 it returns 65.0. Failing that, it returns Y+1
     * or Y+2 if that block is not solid and sits on a solid one, and otherwise the unchanged Y.
     */
    private double getGroundY(Location loc) {
        Location check = loc.clone();
        // 1. Try local ground detection first (scan up to 3 blocks down)
        for (int i = 0; i <= 3; i++) {
            check.setY(loc.getY() - i);
            if (check.getBlock().getType().isSolid()) {
                return check.getY() + 1.0; // Return top of the solid block
            }
        }
        // 2. If empty space (e.g. cliff/valley ledge), scan up a tiny bit (1-2 blocks up)
        for (int i = 1; i <= 2; i++) {
            check.setY(loc.getY() + i);
            if (check.getBlock().getType().isSolid() || check.clone().add(0, -1, 0).getBlock().getType().isSolid()) {
                if (!check.getBlock().getType().isSolid()) {
                    return check.getY(); // Keep him above the step
                }
            }
        }
        return loc.getY(); // Fallback to current Y
    }

    /**
     * Picks a spot 4 to 8 blocks behind the player's horizontal facing and up to 1.5 blocks to
     * either side, snaps it to ground, and turns the stalker toward the player.
     */
    private void teleportBehindPlayer() {
        Location playerLoc = target.getLocation();

        // Calculate a random spot behind the player within a 4 to 8 block range, level with the
        // player: the pitch is left out so that looking up or down does not sink or lift the spot.
        Vector behind = playerLoc.getDirection().setY(0).multiply(-1).normalize();
        // For example, a random value of 0.5 places the spot 6 blocks back.
        double distance = 4.0 + (random.nextDouble() * 4.0);
        // Add slight offset to side to not always be directly behind
        double lateral = (random.nextDouble() - 0.5) * 3.0;
        // crossProduct changes the vector it is called on, so the clone keeps behind intact;
        // crossing with straight up gives a horizontal sideways axis for the lateral shift of -1.5
        // to 1.5 blocks.
        Vector right = behind.clone().crossProduct(new Vector(0, 1, 0)).normalize();

        Location dest = playerLoc.clone()
                .add(behind.multiply(distance))
                .add(right.multiply(lateral));

        dest.setY(getGroundY(dest));

        // The facing is set after the ground snap so the stalker faces the player from its final
        // height.
        dest.setDirection(playerLoc.toVector().subtract(dest.toVector()));
        entity.teleport(dest);

        // Teleport feedback: smoke and eerie sounds
        dest.getWorld().spawnParticle(Particle.SMOKE, dest.clone().add(0, 1.0, 0), 20, 0.3, 0.5, 0.3, 0.02);
        if (plugin.getConfig().getBoolean("audio-enabled", true)) {
            target.playSound(dest, Sound.BLOCK_CHAIN_BREAK, 0.9f, 0.4f);
            target.playSound(dest, Sound.ENTITY_ENDERMAN_TELEPORT, 0.6f, 0.3f);
        }
    }

    /**
     * Returns early while a jump is in progress, so jumps never stack; on a successful jump-chance
     * roll it replaces the velocity with a purely upward one, dropping any horizontal motion.
     */
    private void tryJump() {
        if (isJumping) return;

        double jumpChance = plugin.getConfig().getDouble("jump-chance", 0.10);
        if (random.nextDouble() >= jumpChance) return;

        // Launch upward velocity
        double jumpPower = plugin.getConfig().getDouble("jump-power", 0.8);
        entity.setVelocity(new Vector(0, jumpPower, 0));

        isJumping = true;
        // The countdown only runs through moveTowardPlayer, so in IDLE or WATCHING the jump flag
        // stays set.
        jumpTicksRemaining = JUMP_TICK_DURATION;

        // Puff of particles at the feet
        entity.getWorld().spawnParticle(Particle.POOF, entity.getLocation().add(0, 0.1, 0), 10, 0.2, 0.1, 0.2, 0.02);
    }

    /**
     * Compares the eye direction with the direction from the eyes to a point one block above the
     * stalker's feet, counting only the angle and not distance or blocks in between; looking 10
     * degrees off gives about 0.985 and counts, while 20 degrees gives about 0.940 and does not.
     */
    private boolean isPlayerLooking() {
        Location eyeLoc    = target.getEyeLocation();
        Location entityLoc = entity.getLocation().add(0, 1, 0);
        Vector   lookDir   = eyeLoc.getDirection().normalize();
        Vector   toEntity  = entityLoc.toVector()
                .subtract(eyeLoc.toVector()).normalize();
        return lookDir.dot(toEntity) > LOOK_DOT_THRESHOLD;
    }

    // --- Effects ---

    private void knockbackPlayer() {
        // The horizontal push away from the stalker is normalised to knockback-horizontal and its
        // Y is replaced by knockback-vertical, so the defaults launch 3 blocks per tick outward
        // and 2 upward.
        double horizontal = plugin.getConfig().getDouble("knockback-horizontal", 3.0);
        double vertical   = plugin.getConfig().getDouble("knockback-vertical",   2.0);
        Vector direction  = target.getLocation().toVector()
                .subtract(entity.getLocation().toVector())
                .setY(0).normalize().multiply(horizontal).setY(vertical);
        target.setVelocity(direction);
    }

    /**
     * With lightning-damage off, strikeLightningEffect shows the bolt without harming anything;
     * with it on, a real bolt strikes the player's spot.
     */
    private void triggerLightning() {
        Location loc = target.getLocation();
        boolean lightningDamage = plugin.getConfig().getBoolean("lightning-damage", false);
        if (lightningDamage) {
            loc.getWorld().strikeLightning(loc);
        } else {
            loc.getWorld().strikeLightningEffect(loc);
        }
    }

    /**
     * Starts a separate task that runs every server tick to jitter the player's view, ending after
     * camera-shake-duration server ticks (default 10, half a second) or when the player leaves or
     * dies.
     */
    private void triggerCameraShake() {
        if (!plugin.getConfig().getBoolean("camera-shake-enabled", true)) return;

        double chance = plugin.getConfig().getDouble("camera-shake-chance", 0.25);
        if (random.nextDouble() >= chance) return;

        final int duration = plugin.getConfig().getInt("camera-shake-duration", 10);
        final double intensity = plugin.getConfig().getDouble("camera-shake-intensity", 8.0);

        new BukkitRunnable() {
            private int ticks = 0;

            @Override
            public void run() {
                if (ticks >= duration || !target.isOnline() || target.isDead()) {
                    cancel();
                    return;
                }

                // Get randomized yaw and pitch offsets
                float yawOffset   = (float) ((random.nextDouble() - 0.5) * 2.0 * intensity);
                // Each offset is uniform within plus or minus intensity degrees, ±8 at the
                // default.
                float pitchOffset = (float) ((random.nextDouble() - 0.5) * 2.0 * intensity);

                Location loc = target.getLocation();
                float newYaw   = loc.getYaw() + yawOffset;
                // Pitch is clamped to the valid -90..90 range, while yaw is left unclamped.
                float newPitch = Math.max(-90.0f, Math.min(90.0f, loc.getPitch() + pitchOffset));

                target.setRotation(newYaw, newPitch);

                ticks++;
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    private void triggerJumpscare() {
        // The flag is set before any effect, so this method runs once per stalker.
        jumpscareTriggered = true;

        // Layered horror sound stack
        target.getWorld().playSound(target.getLocation(),
                Sound.ENTITY_ENDERMAN_SCREAM, SoundCategory.HOSTILE, 1.5f, 0.7f);
        // The scream above goes through the world so nearby players hear it too, while this and
        // the next two sounds reach the target only.
        target.playSound(target.getLocation(),
                Sound.ENTITY_WITCH_CELEBRATE, 1.2f, 0.3f);
        target.playSound(target.getLocation(),
                Sound.ENTITY_WARDEN_SONIC_BOOM, 0.6f, 0.4f);
        target.playSound(target.getLocation(),
                Sound.ENTITY_LIGHTNING_BOLT_THUNDER, 0.8f, 0.5f);

        // Potion durations are in server ticks, so the default 60 lasts 3 seconds.
        int blindnessDuration = plugin.getConfig().getInt("blindness-duration", 60);
        target.addPotionEffect(new PotionEffect(
                PotionEffectType.BLINDNESS, blindnessDuration, 0, false, false));

        int slownessDuration = plugin.getConfig().getInt("slowness-duration", 60);
        // Amplifier 2 is Slowness III, and the two false flags make the effect non-ambient and
        // hide its particles.
        target.addPotionEffect(new PotionEffect(
                PotionEffectType.SLOWNESS, slownessDuration, 2, false, false));

        // Title — eerie message, no name revealed
        target.sendTitle(
                ChatColor.DARK_RED + "DON'T LOOK BACK",
                ChatColor.RED      + "It's right behind you...",
                10, 40, 20
        );

        // The title above fades in over 10 ticks, stays 40 and fades out over 20, while the soul
        // burst rises from the stalker's chest height.
        entity.getWorld().spawnParticle(Particle.SOUL,
                entity.getLocation().add(0, 1, 0), 60, 0.5, 1.0, 0.5, 0.05);

        // The knockback throws the blinded, slowed player away from the stalker.
        knockbackPlayer();
    }

    /**
     * Scans the cube of side 2r+1 around the stalker's block and keeps offsets within the radius;
     * the default 3 gives r = 3, a 7×7×7 cube, and keeps offsets with x²+y²+z² ≤ 9.
     */
    private void sabotageEnvironment() {
        double radius = plugin.getConfig().getDouble("sabotage-radius", 3.0);
        Location loc = entity.getLocation();
        World world = loc.getWorld();
        if (world == null) return;

        int r = (int) Math.ceil(radius);
        for (int x = -r; x <= r; x++) {
            for (int y = -r; y <= r; y++) {
                for (int z = -r; z <= r; z++) {
                    if (x*x + y*y + z*z <= radius*radius) {
                        Block block = world.getBlockAt(loc.getBlockX() + x, loc.getBlockY() + y, loc.getBlockZ() + z);
                        Material type = block.getType();

                        // Torch, Wall Torch, Lantern, Soul Torch, Soul Wall Torch, Soul Lantern
                        if (type == Material.TORCH
                                || type == Material.WALL_TORCH
                                || type == Material.LANTERN
                                || type == Material.SOUL_TORCH
                                || type == Material.SOUL_WALL_TORCH
                                || type == Material.SOUL_LANTERN) {

                            // breakNaturally drops the torch or lantern as an item rather than
                            // deleting it.
                            block.breakNaturally();
                            world.playSound(block.getLocation(), Sound.BLOCK_FIRE_EXTINGUISH, 0.5f, 1.0f);
                        }
                        // Campfire extinguish
                        else if (type == Material.CAMPFIRE || type == Material.SOUL_CAMPFIRE) {
                            // Campfires are unlit in place instead of broken, and the isLit check
                            // stops an already unlit fire from replaying the sound.
                            BlockData data = block.getBlockData();
                            if (data instanceof Lightable lightable && lightable.isLit()) {
                                lightable.setLit(false);
                                block.setBlockData(lightable);
                                world.playSound(block.getLocation(), Sound.BLOCK_FIRE_EXTINGUISH, 0.5f, 1.0f);
                            }
                        }
                    }
                }
            }
        }
    }

    private void spawnAmbientParticles() {
        // Particles appear one block above the stalker's feet.
        Location loc = entity.getLocation().add(0, 1, 0);
        loc.getWorld().spawnParticle(Particle.SMOKE, loc, 8, 0.2, 0.4, 0.2, 0.01);

        // Occasional creepy ambient sounds for the player
        if (plugin.getConfig().getBoolean("audio-enabled", true) && random.nextDouble() < 0.15) {
            Sound[] ambientSounds = {
                    Sound.AMBIENT_SOUL_SAND_VALLEY_MOOD,
                    Sound.AMBIENT_WARPED_FOREST_MOOD,
                    Sound.AMBIENT_NETHER_WASTES_MOOD,
                    Sound.AMBIENT_BASALT_DELTAS_MOOD
            };
            // This roll has a 15% chance per call (once per 8 AI runs) and picks one of the four
            // moods uniformly.
            Sound chosen = ambientSounds[random.nextInt(ambientSounds.length)];
            target.playSound(entity.getLocation(), chosen, 0.5f, 0.4f);
        }
    }

    // --- Cleanup ---

    public void despawn() {
        // The task is cancelled only if it is still running; NPC stalkers go to
        // CitizensHook.destroy, and other stalkers are removed only while still valid.
        if (tickTask != null && !tickTask.isCancelled()) tickTask.cancel();
        if (npcHandle != null) {
            CitizensHook.destroy(npcHandle);
        } else if (entity.isValid()) {
            entity.remove();
        }
    }

    // --- Accessors ---

    public LivingEntity getEntity()    { return entity; }
    public Player       getTarget()     { return target;  }
    public State        getCurrentState() { return currentState; }
    /**
     * True only while the entity exists, is valid and is not dead.
     */
    public boolean      isAlive()       { return entity != null && entity.isValid() && !entity.isDead(); }
    /**
     * True only after the target got beyond the escape radius.
     */
    public boolean      isEscapeDespawn() { return escapeDespawn; }
}
