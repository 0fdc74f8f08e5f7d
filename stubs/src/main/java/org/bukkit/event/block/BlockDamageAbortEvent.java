package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;

/** Stand-in for Paper's API: a player stops digging a block before it breaks. */
public class BlockDamageAbortEvent extends BlockEvent {
    public BlockDamageAbortEvent(Player player, Block block) { super(block, player); }
}
