package com.github.retrooper.packetevents.protocol.player;

import java.util.UUID;

/** Stand-in for PacketEvents' API: a client connection. */
public record User(UUID uuid, String name) {
    public UUID getUUID() { return uuid; }
}
