package org.bukkit.util;

import java.util.Collection;
import java.util.List;

/** Stand-in for Paper's API: a block's collision shape as boxes. */
public record VoxelShape(List<BoundingBox> boxes) {
    public Collection<BoundingBox> getBoundingBoxes() { return boxes; }
}
