package org.bukkit.enchantments;

import java.util.Locale;

import org.bukkit.NamespacedKey;

/** Stand-in for Paper's API. */
public enum Enchantment {
    SOUL_SPEED;

    public NamespacedKey getKey() { return new NamespacedKey("minecraft", name().toLowerCase(Locale.ROOT)); }
}
