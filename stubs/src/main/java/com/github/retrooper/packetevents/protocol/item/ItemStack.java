package com.github.retrooper.packetevents.protocol.item;

import com.github.retrooper.packetevents.protocol.item.type.ItemType;

/** Stand-in for PacketEvents' API: an item as a client sends it. */
public record ItemStack(ItemType type, int amount) {
    public ItemType getType() { return type; }
    public boolean isEmpty() { return type == null || amount <= 0; }
}
