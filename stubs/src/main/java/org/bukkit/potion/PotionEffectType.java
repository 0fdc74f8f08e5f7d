package org.bukkit.potion;

/** Stand-in for Paper's API. */
public enum PotionEffectType { SPEED, SLOWNESS, HASTE, MINING_FATIGUE, JUMP_BOOST, LEVITATION, SLOW_FALLING }
