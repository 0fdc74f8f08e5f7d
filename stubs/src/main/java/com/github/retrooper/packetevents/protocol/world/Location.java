package com.github.retrooper.packetevents.protocol.world;

/** Stand-in for PacketEvents' API: a position and rotation sent by a client. */
public record Location(double x, double y, double z, float yaw, float pitch) {
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public float getYaw() { return yaw; }
    public float getPitch() { return pitch; }
}
