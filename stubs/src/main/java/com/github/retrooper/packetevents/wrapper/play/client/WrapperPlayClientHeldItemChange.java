package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** Stand-in for PacketEvents' API: the client selects a hotbar slot. */
public class WrapperPlayClientHeldItemChange extends PacketWrapper {
    private final int slot;

    public WrapperPlayClientHeldItemChange(int slot) {
        super(PacketType.Play.Client.HELD_ITEM_CHANGE);
        this.slot = slot;
    }

    /**
     * Copies the slot from the event's built packet; PacketEvents decodes the bytes.
     */
    public WrapperPlayClientHeldItemChange(PacketReceiveEvent event) { this(read(event, WrapperPlayClientHeldItemChange.class).slot); }

    public int getSlot() { return slot; }
}
