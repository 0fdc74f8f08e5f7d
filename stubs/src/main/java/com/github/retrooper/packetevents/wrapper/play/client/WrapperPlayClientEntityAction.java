package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** Stand-in for PacketEvents' API: sneaking and sprinting changes. */
public class WrapperPlayClientEntityAction extends PacketWrapper {
    /**
     * Lacks the horse and elytra actions that PacketEvents' Action enum also has.
     */
    public enum Action { START_SNEAKING, STOP_SNEAKING, LEAVE_BED, START_SPRINTING, STOP_SPRINTING }

    private final int entityId;
    private final Action action;

    public WrapperPlayClientEntityAction(int entityId, Action action) {
        super(PacketType.Play.Client.ENTITY_ACTION);
        this.entityId = entityId;
        this.action = action;
    }

    public WrapperPlayClientEntityAction(PacketReceiveEvent event) {
        this(read(event, WrapperPlayClientEntityAction.class));
    }

    private WrapperPlayClientEntityAction(WrapperPlayClientEntityAction packet) {
        this(packet.entityId, packet.action);
    }

    public Action getAction() { return action; }
}
