package com.github.retrooper.packetevents.event;

/** Stand-in for PacketEvents' API. */
public interface PacketListener {
    /**
     * Packet callbacks only; PacketEvents' interface also has user connection callbacks.
     */
    default void onPacketReceive(PacketReceiveEvent event) {
    }

    default void onPacketSend(PacketSendEvent event) {
    }
}
