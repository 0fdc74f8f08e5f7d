package org.bukkit;

/** Stand-in for Paper's API: a namespaced key such as minecraft:soul_speed. */
public record NamespacedKey(String namespace, String key) {
    public String getKey() { return key; }
}
