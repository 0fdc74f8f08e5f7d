package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.player.InteractionHand;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** Stand-in for PacketEvents' API: an arm swing. */
public class WrapperPlayClientAnimation extends PacketWrapper {
    private final InteractionHand hand;

    public WrapperPlayClientAnimation(InteractionHand hand) {
        super(PacketType.Play.Client.ANIMATION);
        this.hand = hand;
    }

    /**
     * Copies only the hand from the event's built packet; PacketEvents decodes the bytes.
     */
    public WrapperPlayClientAnimation(PacketReceiveEvent event) { this(read(event, WrapperPlayClientAnimation.class).hand); }

    public InteractionHand getHand() { return hand; }
}
