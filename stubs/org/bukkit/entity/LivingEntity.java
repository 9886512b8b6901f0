// Stand-in for Paper 1.21.1's org.bukkit.entity.LivingEntity: health, max health, equipment, potion effects,
// air, and damage that fires EntityDamageByEntityEvent through the plugin manager.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class LivingEntity extends Entity {
    private final AttributeInstance maxHealth = new AttributeInstance(20.0);
    private final EntityEquipment equipment = new EntityEquipment();
    private final Map<PotionEffectType, PotionEffect> effects = new EnumMap<>(PotionEffectType.class);
    private final Map<PotionEffectType, Long> effectEnds = new EnumMap<>(PotionEffectType.class);
    private double health = 20.0;
    private boolean dead;

    public LivingEntity(EntityType type, Location location) { super(type, location); }

    public AttributeInstance getAttribute(Attribute attribute) {
        // Only max health exists here, so any other attribute gives null, where Paper gives an
        // instance for each attribute the entity has.
        return attribute == Attribute.GENERIC_MAX_HEALTH ? maxHealth : null;
    }

    public double getHealth() { return health; }

    public void setHealth(double health) {
        if (health < 0 || health > maxHealth.getValue()) {
            throw new IllegalArgumentException("Health must be between 0 and " + maxHealth.getValue() + ", not " + health);
        }
        this.health = health;
    }

    public EntityEquipment getEquipment() { return equipment; }

    public void setRemainingAir(int ticks) {}

    public int getMaximumAir() { return 300; }

    public boolean addPotionEffect(PotionEffect effect) {
        effects.put(effect.getType(), effect);
        effectEnds.put(effect.getType(), Bukkit.getServer().getCurrentTick() + effect.getDuration());
        Bukkit.getServer().log("[effect] " + describe() + " gets " + effect);
        return true;
    }

    /** The effects still running, each with the ticks it has left. */
    public Collection<PotionEffect> getActivePotionEffects() {
        List<PotionEffect> active = new ArrayList<>();
        long now = Bukkit.getServer().getCurrentTick();
        effects.forEach((type, e) -> {
            long left = effectEnds.get(type) - now;
            if (left > 0) active.add(new PotionEffect(type, (int) left, e.getAmplifier(), false, false));
        });
        return active;
    }

    /** Damage from a source (null for none): the damage event goes first, and a cancelled event does nothing. */
    public void damage(double amount, Entity source) {
        if (isDead()) return;
        // With no source no event fires here, where Paper fires a plain EntityDamageEvent.
        if (source != null) {
            EntityDamageByEntityEvent event = new EntityDamageByEntityEvent(source, this);
            Bukkit.getPluginManager().callEvent(event);
            if (event.isCancelled()) {
                Bukkit.getServer().log("[damage] " + source.describe() + " hitting " + describe() + " was cancelled");
                return;
            }
        }
        // The full amount is taken off, without the armour reduction and hurt cooldown that Paper
        // applies, so every hit counts in full.
        health = Math.max(0, health - amount);
        Bukkit.getServer().log(String.format("[damage] %s takes %.1f%s: health %.1f/%.1f", describe(), amount,
                source == null ? "" : " from " + source.describe(), health, maxHealth.getValue()));
        if (health == 0) {
            dead = true;
            Bukkit.getServer().log("[death] " + describe() + " died");
        }
    }

    @Override
    public boolean isDead() { return dead; }
}
