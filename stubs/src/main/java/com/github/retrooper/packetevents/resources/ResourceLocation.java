package com.github.retrooper.packetevents.resources;

/** Stand-in for PacketEvents' API: a namespaced name such as minecraft:stone. */
public record ResourceLocation(String namespace, String key) {
    public String getKey() { return key; }
}
