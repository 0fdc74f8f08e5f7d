package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.player.InteractionHand;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** Stand-in for PacketEvents' API: the client attacks or uses an entity. */
public class WrapperPlayClientInteractEntity extends PacketWrapper {
    public enum InteractAction { INTERACT, ATTACK, INTERACT_AT }

    /**
     * Carries no target point or sneaking flag, which PacketEvents' wrapper also reads, so
     * INTERACT_AT here has no click position.
     */
    private final int entityId;
    private final InteractAction action;
    private final InteractionHand hand;

    public WrapperPlayClientInteractEntity(int entityId, InteractAction action, InteractionHand hand) {
        super(PacketType.Play.Client.INTERACT_ENTITY);
        this.entityId = entityId;
        this.action = action;
        this.hand = hand;
    }

    public WrapperPlayClientInteractEntity(PacketReceiveEvent event) { this(read(event, WrapperPlayClientInteractEntity.class)); }

    private WrapperPlayClientInteractEntity(WrapperPlayClientInteractEntity packet) {
        this(packet.entityId, packet.action, packet.hand);
    }

    public int getEntityId() { return entityId; }
    public InteractAction getAction() { return action; }
    public InteractionHand getHand() { return hand; }
}
