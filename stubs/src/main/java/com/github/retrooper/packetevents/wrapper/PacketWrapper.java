package com.github.retrooper.packetevents.wrapper;

import com.github.retrooper.packetevents.event.ProtocolPacketEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;

/**
 * Stand-in for PacketEvents' API: a packet of a type. The stand-in carries packets as built objects, so a
 * wrapper made from an event reads the packet the event carries, and fails for a packet of another kind.
 */
public class PacketWrapper {
    private final PacketTypeCommon packetType;

    public PacketWrapper(PacketTypeCommon packetType) { this.packetType = packetType; }

    public PacketTypeCommon getPacketType() { return packetType; }

    protected static <W extends PacketWrapper> W read(ProtocolPacketEvent event, Class<W> type) {
        if (!type.isInstance(event.packet())) {
            throw new IllegalStateException(event.getPacketName() + " cannot be read as " + type.getSimpleName());
        }
        return type.cast(event.packet());
    }
}
