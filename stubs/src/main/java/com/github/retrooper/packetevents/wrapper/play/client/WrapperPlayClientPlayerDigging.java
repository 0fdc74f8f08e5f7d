package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.player.DiggingAction;
import com.github.retrooper.packetevents.util.Vector3i;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** Stand-in for PacketEvents' API: digging a block, or releasing the used item. */
public class WrapperPlayClientPlayerDigging extends PacketWrapper {
    /**
     * Holds no block face or sequence number, which PacketEvents' digging wrapper also carries.
     */
    private final DiggingAction action;
    private final Vector3i blockPosition;

    public WrapperPlayClientPlayerDigging(DiggingAction action, Vector3i blockPosition) {
        super(PacketType.Play.Client.PLAYER_DIGGING);
        this.action = action;
        this.blockPosition = blockPosition;
    }

    public WrapperPlayClientPlayerDigging(PacketReceiveEvent event) {
        this(read(event, WrapperPlayClientPlayerDigging.class));
    }

    private WrapperPlayClientPlayerDigging(WrapperPlayClientPlayerDigging packet) {
        this(packet.action, packet.blockPosition);
    }

    public DiggingAction getAction() { return action; }
    public Vector3i getBlockPosition() { return blockPosition; }
}
