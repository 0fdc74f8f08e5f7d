package com.github.retrooper.packetevents.util;

import com.github.retrooper.packetevents.protocol.world.BlockFace;

/** Stand-in for PacketEvents' API: a block position. */
public record Vector3i(int x, int y, int z) {
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }

    public Vector3i offset(BlockFace face) {
        return new Vector3i(x + face.getModX(), y + face.getModY(), z + face.getModZ());
    }
}
