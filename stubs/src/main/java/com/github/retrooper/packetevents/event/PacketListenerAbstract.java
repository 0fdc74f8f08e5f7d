package com.github.retrooper.packetevents.event;

/** Stand-in for PacketEvents' API: a packet listener with its own priority. */
public abstract class PacketListenerAbstract implements PacketListener {
    private final PacketListenerPriority priority;

    protected PacketListenerAbstract() { this(PacketListenerPriority.NORMAL); }

    protected PacketListenerAbstract(PacketListenerPriority priority) { this.priority = priority; }

    public PacketListenerPriority getPriority() { return priority; }
}
