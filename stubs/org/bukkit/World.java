// Stand-in for Paper 1.21.1's org.bukkit.World: one flat world, solid ground up to y=63 and air above, blocks
// that can be set and read, sky light, time, weather and the entities in it.
package org.bukkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;

public class World {
    private final String name;
    private final Map<String, Material> blocks = new HashMap<>();
    private final Map<String, BlockData> blockData = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private long fullTime;
    private int weatherDuration;
    private boolean storm;

    public World(String name) { this.name = name; }

    public String getName() { return name; }

    /** The tick within the day, 0 to 23999. */
    public long getTime() { return fullTime % 24000; }

    /**
     * Sets the full time outright; a server keeps the day count and moves only forward to that
     * time of day.
     */
    public void setTime(long time) { fullTime = time; }

    void tick() {
        fullTime++;
        if (storm && --weatherDuration <= 0) setStorm(false);
    }

    // ── Blocks ────────────────────────────────────────────────────────────────

    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }

    public Material getType(int x, int y, int z) {
        return blocks.getOrDefault(key(x, y, z), y >= getMinHeight() && y <= 63 ? Material.GRASS_BLOCK : Material.AIR);
    }

    public void setType(int x, int y, int z, Material type) {
        blocks.put(key(x, y, z), type);
        blockData.remove(key(x, y, z));
    }

    public BlockData getBlockData(int x, int y, int z) { return blockData.get(key(x, y, z)); }

    public void setBlockData(int x, int y, int z, BlockData data) { blockData.put(key(x, y, z), data); }

    /** Sky light only: 15 by day and 4 by night under open sky, 0 under a solid block. */
    public byte getLightLevel(int x, int y, int z) {
        for (int above = y + 1; above < getMaxHeight(); above++) {
            if (getType(x, above, z).isSolid()) return 0;
        }
        long time = getTime();
        return (byte) (time >= 13000 && time <= 23000 ? 4 : 15);
    }

    public int getHighestBlockYAt(Location loc) {
        for (int y = getMaxHeight() - 1; y > getMinHeight(); y--) {
            if (getType(loc.getBlockX(), y, loc.getBlockZ()).isSolid()) return y;
        }
        return getMinHeight();
    }

    /**
     * Every chunk counts as loaded here; on a server only chunks in memory do.
     */
    public boolean isChunkLoaded(int chunkX, int chunkZ) { return true; }

    public int getMinHeight() { return -64; }

    public int getMaxHeight() { return 320; }

    private static String key(int x, int y, int z) { return x + "," + y + "," + z; }

    // ── Entities ──────────────────────────────────────────────────────────────

    public Entity spawnEntity(Location loc, EntityType type) {
        Entity entity = switch (type) {
            case ZOMBIE -> new Zombie(loc);
            case CREEPER -> new Creeper(loc);
            // A server spawns any spawnable type; this stub knows zombies and creepers only.
            default -> throw new IllegalArgumentException("Cannot spawn an entity of type " + type);
        };
        addEntity(entity);
        return entity;
    }

    public void addEntity(Entity entity) {
        entities.add(entity);
        Bukkit.getServer().register(entity);
    }

    public List<Entity> getEntities() {
        entities.removeIf(e -> !e.isValid());
        return List.copyOf(entities);
    }

    public void spawnParticle(Particle particle, Location loc, int count,
                              double offsetX, double offsetY, double offsetZ, double extra) {
        // Particles are not printed: the log holds what the issues ask a player to see.
    }

    public void playSound(Location loc, Sound sound, float volume, float pitch) {
        Bukkit.getServer().log("[sound] " + sound + " at " + loc + " volume " + volume + " pitch " + pitch + " (everyone near)");
    }

    public void playSound(Location loc, Sound sound, SoundCategory category, float volume, float pitch) {
        Bukkit.getServer().log("[sound] " + sound + " (" + category + ") at " + loc + " volume " + volume + " pitch " + pitch + " (everyone near)");
    }

    /** A real strike: living entities within 3 blocks take 5 damage. */
    public void strikeLightning(Location loc) {
        Bukkit.getServer().log("[lightning] strikes at " + loc);
        List<LivingEntity> near = new ArrayList<>(Bukkit.getServer().getOnlinePlayers());
        for (Entity e : getEntities()) if (e instanceof LivingEntity le) near.add(le);
        // No one is set on fire and no fire starts, though a server's strike can do both.
        for (LivingEntity le : near) if (le.getWorld() == this && le.getLocation().distance(loc) <= 3) le.damage(5.0, null);
    }

    public void strikeLightningEffect(Location loc) {
        Bukkit.getServer().log("[lightning] flash and thunder at " + loc + " (no damage)");
    }

    public void setStorm(boolean storm) {
        this.storm = storm;
        Bukkit.getServer().log("[weather] " + name + ": storm " + (storm ? "starts" : "ends"));
    }

    public void setThundering(boolean thundering) {
        Bukkit.getServer().log("[weather] " + name + ": thunder " + (thundering ? "starts" : "ends"));
    }

    public void setWeatherDuration(int ticks) { weatherDuration = ticks; }

    public void setThunderDuration(int ticks) {
        // Thunder lasts as long as the storm here.
    }
}
