package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** Stand-in for Paper's API: a player starts digging a block. */
public class BlockDamageEvent extends BlockEvent {
    private final ItemStack itemInHand;
    /**
     * Fixed at construction; Paper's event also offers setInstaBreak.
     */
    private final boolean instaBreak;

    public BlockDamageEvent(Player player, Block block, ItemStack itemInHand, boolean instaBreak) {
        super(block, player);
        this.itemInHand = itemInHand;
        this.instaBreak = instaBreak;
    }

    public ItemStack getItemInHand() { return itemInHand; }
    public boolean getInstaBreak() { return instaBreak; }
}
