package com.github.retrooper.packetevents.protocol.packettype;

/** Stand-in for PacketEvents' API. */
public interface PacketTypeCommon {
    String getName();
}
