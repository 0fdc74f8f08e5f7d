package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.protocol.world.Location;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** Stand-in for PacketEvents' API: the four movement packets (flying, position, rotation, both). */
public class WrapperPlayClientPlayerFlying extends PacketWrapper {
    private final boolean positionChanged, rotationChanged, onGround;
    private final Location location;

    public WrapperPlayClientPlayerFlying(boolean positionChanged, boolean rotationChanged, boolean onGround, Location location) {
        super(positionChanged && rotationChanged ? PacketType.Play.Client.PLAYER_POSITION_AND_ROTATION
                : positionChanged ? PacketType.Play.Client.PLAYER_POSITION
                : rotationChanged ? PacketType.Play.Client.PLAYER_ROTATION : PacketType.Play.Client.PLAYER_FLYING);
        this.positionChanged = positionChanged;
        this.rotationChanged = rotationChanged;
        this.onGround = onGround;
        this.location = location;
    }

    /**
     * Rebuilds from the event's packet object, so the type is worked out again from its flags
     * (position only gives PLAYER_POSITION); PacketEvents decodes the bytes instead.
     */
    public WrapperPlayClientPlayerFlying(PacketReceiveEvent event) {
        this(read(event, WrapperPlayClientPlayerFlying.class));
    }

    private WrapperPlayClientPlayerFlying(WrapperPlayClientPlayerFlying packet) {
        this(packet.positionChanged, packet.rotationChanged, packet.onGround, packet.location);
    }

    public static boolean isFlying(PacketTypeCommon type) {
        return type == PacketType.Play.Client.PLAYER_FLYING || type == PacketType.Play.Client.PLAYER_POSITION
                || type == PacketType.Play.Client.PLAYER_POSITION_AND_ROTATION || type == PacketType.Play.Client.PLAYER_ROTATION;
    }

    public Location getLocation() { return location; }
    public boolean hasPositionChanged() { return positionChanged; }
    public boolean hasRotationChanged() { return rotationChanged; }
    public boolean isOnGround() { return onGround; }
}
