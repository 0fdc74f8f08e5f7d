package com.github.retrooper.packetevents.event;

import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** Stand-in for PacketEvents' API: a packet between one player's client and the server. */
public abstract class ProtocolPacketEvent {
    private final Object player;
    private final User user;
    private final PacketWrapper packet;
    private boolean cancelled;

    protected ProtocolPacketEvent(Object player, User user, PacketWrapper packet) {
        this.player = player;
        this.user = user;
        this.packet = packet;
    }

    public Object getPlayer() { return player; }
    public User getUser() { return user; }
    public PacketTypeCommon getPacketType() { return packet.getPacketType(); }
    public String getPacketName() { return packet.getPacketType().getName(); }
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }

    /** The packet as it was built, for the wrappers to read. */
    public PacketWrapper packet() { return packet; }
}
