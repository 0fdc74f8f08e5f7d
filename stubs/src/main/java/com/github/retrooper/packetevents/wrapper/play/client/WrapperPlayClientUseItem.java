package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.player.InteractionHand;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** Stand-in for PacketEvents' API: the client starts using the item in a hand. */
public class WrapperPlayClientUseItem extends PacketWrapper {
    /**
     * Keeps only the hand; PacketEvents' wrapper also reads a sequence number.
     */
    private final InteractionHand hand;

    public WrapperPlayClientUseItem(InteractionHand hand) {
        super(PacketType.Play.Client.USE_ITEM);
        this.hand = hand;
    }

    public WrapperPlayClientUseItem(PacketReceiveEvent event) { this(read(event, WrapperPlayClientUseItem.class).hand); }

    public InteractionHand getHand() { return hand; }
}
