package com.github.retrooper.packetevents.event;

import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** Stand-in for PacketEvents' API. */
public class PacketSendEvent extends ProtocolPacketEvent {
    /**
     * Holds a built wrapper, not raw bytes as in PacketEvents.
     */
    public PacketSendEvent(Object player, User user, PacketWrapper packet) { super(player, user, packet); }
}
