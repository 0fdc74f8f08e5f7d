package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.item.ItemStack;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.player.InteractionHand;
import com.github.retrooper.packetevents.protocol.world.BlockFace;
import com.github.retrooper.packetevents.util.Vector3f;
import com.github.retrooper.packetevents.util.Vector3i;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.Optional;

/** Stand-in for PacketEvents' API: the client clicks a block face with the item in a hand. */
public class WrapperPlayClientPlayerBlockPlacement extends PacketWrapper {
    /**
     * Keeps no sequence number or inside-block flag, both of which PacketEvents' wrapper also
     * reads.
     */
    private final InteractionHand hand;
    private final Vector3i blockPosition;
    private final BlockFace face;
    private final Vector3f cursorPosition;
    private final ItemStack itemStack;

    public WrapperPlayClientPlayerBlockPlacement(InteractionHand hand, Vector3i blockPosition, BlockFace face,
                                                 Vector3f cursorPosition, ItemStack itemStack) {
        super(PacketType.Play.Client.PLAYER_BLOCK_PLACEMENT);
        this.hand = hand;
        this.blockPosition = blockPosition;
        this.face = face;
        this.cursorPosition = cursorPosition;
        this.itemStack = itemStack;
    }

    /**
     * Copies the fields of the packet object the event carries; PacketEvents decodes them from the
     * packet's bytes.
     */
    public WrapperPlayClientPlayerBlockPlacement(PacketReceiveEvent event) {
        this(read(event, WrapperPlayClientPlayerBlockPlacement.class));
    }

    private WrapperPlayClientPlayerBlockPlacement(WrapperPlayClientPlayerBlockPlacement packet) {
        this(packet.hand, packet.blockPosition, packet.face, packet.cursorPosition, packet.itemStack);
    }

    public InteractionHand getHand() { return hand; }
    public Vector3i getBlockPosition() { return blockPosition; }
    public BlockFace getFace() { return face; }
    public Vector3f getCursorPosition() { return cursorPosition; }
    public Optional<ItemStack> getItemStack() { return Optional.ofNullable(itemStack); }
}
