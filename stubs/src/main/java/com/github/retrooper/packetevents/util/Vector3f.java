package com.github.retrooper.packetevents.util;

/** Stand-in for PacketEvents' API: a cursor position on a block face. */
public record Vector3f(float x, float y, float z) {
    public float getX() { return x; }
    public float getY() { return y; }
    public float getZ() { return z; }
}
