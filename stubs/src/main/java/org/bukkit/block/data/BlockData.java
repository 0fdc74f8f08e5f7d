package org.bukkit.block.data;

import org.bukkit.Material;

/** Stand-in for Paper's API: the data of a block, here only its material. */
public record BlockData(Material material) {
    public Material getMaterial() { return material; }
}
