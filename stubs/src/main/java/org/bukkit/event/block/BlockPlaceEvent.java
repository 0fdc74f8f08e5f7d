package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/** Stand-in for Paper's API: a player places a block against another. */
public class BlockPlaceEvent extends BlockEvent {
    /**
     * Keeps no replaced-block state or build flag, which Paper's event also has.
     */
    private final Block placedAgainst;
    private final ItemStack itemInHand;
    private final EquipmentSlot hand;

    public BlockPlaceEvent(Block placedBlock, Block placedAgainst, ItemStack itemInHand, Player player, EquipmentSlot hand) {
        super(placedBlock, player);
        this.placedAgainst = placedAgainst;
        this.itemInHand = itemInHand;
        this.hand = hand;
    }

    public Block getBlockPlaced() { return getBlock(); }
    public Block getBlockAgainst() { return placedAgainst; }
    public ItemStack getItemInHand() { return itemInHand; }
    public EquipmentSlot getHand() { return hand; }
}
