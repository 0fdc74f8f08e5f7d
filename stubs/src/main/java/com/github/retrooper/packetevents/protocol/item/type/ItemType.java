package com.github.retrooper.packetevents.protocol.item.type;

import com.github.retrooper.packetevents.resources.ResourceLocation;

/** Stand-in for PacketEvents' API: an item kind by name. */
public record ItemType(ResourceLocation name) {
    public ResourceLocation getName() { return name; }
}
