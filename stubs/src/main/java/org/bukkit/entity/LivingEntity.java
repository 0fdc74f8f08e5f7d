/*
 * Only gliding can change here; swimming, riptide and riding always answer false, while Paper
 * reports the entity's real state.
 */
package org.bukkit.entity;

import java.util.EnumMap;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/** Stand-in for Paper's API: a living entity with potion effects, attributes and movement states. */
public class LivingEntity extends Entity {
    private final Map<PotionEffectType, PotionEffect> effects = new EnumMap<>(PotionEffectType.class);
    private final Map<Attribute, AttributeInstance> attributes = new EnumMap<>(Attribute.class);
    private volatile boolean gliding;

    public LivingEntity(String name, Location location, double width, double height) {
        super(name, location, width, height);
    }

    public double getEyeHeight() { return boxHeight() * 0.85; }

    public Location getEyeLocation() { return getLocation().add(0, getEyeHeight(), 0); }

    public synchronized AttributeInstance getAttribute(Attribute attribute) { return attributes.get(attribute); }

    public synchronized void registerAttribute(Attribute attribute, double value) {
        attributes.put(attribute, new AttributeInstance(value));
    }

    public synchronized PotionEffect getPotionEffect(PotionEffectType type) { return effects.get(type); }
    public synchronized boolean hasPotionEffect(PotionEffectType type) { return effects.containsKey(type); }
    public synchronized boolean addPotionEffect(PotionEffect effect) { effects.put(effect.getType(), effect); return true; }

    public boolean isGliding() { return gliding; }
    public void setGliding(boolean gliding) { this.gliding = gliding; }
    public boolean isSwimming() { return false; }
    public boolean isRiptiding() { return false; }
    public boolean isInsideVehicle() { return false; }
}
