package org.bukkit.potion;

/** Stand-in for Paper's API. */
public record PotionEffect(PotionEffectType type, int duration, int amplifier) {
    public PotionEffectType getType() { return type; }
    public int getAmplifier() { return amplifier; }
}
