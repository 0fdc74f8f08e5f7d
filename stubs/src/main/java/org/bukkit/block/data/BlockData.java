package org.bukkit.block.data;

import org.bukkit.Material;

/** Stand-in for Paper's API: the data of a block, here only its material. */
public record BlockData(Material material) {
    public Material getMaterial() { return material; }

    /** The item a player places this block with: redstone dust for the wire, else the block's own item. */
    public Material getPlacementMaterial() { return material == Material.REDSTONE_WIRE ? Material.REDSTONE : material; }
}
