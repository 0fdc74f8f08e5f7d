/*
 * Immutable axis-aligned box that ReachMath measures eye distances against, with a translation and
 * an overlap test.
 */
package pl.elrador.duckyanticheat.engine;

/**
 * Immutable axis-aligned box; boxes that only touch do not intersect.
 */
public record Aabb(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
    /**
     * Shifts both corners by the same offset into a new box, so a unit box moved by (2, 0, 0)
     * spans x 2 to 3.
     */
    public Aabb move(double x, double y, double z) {
        return new Aabb(minX + x, minY + y, minZ + z, maxX + x, maxY + y, maxZ + z);
    }

    public boolean intersects(Aabb other) {
        return minX < other.maxX && maxX > other.minX
                && minY < other.maxY && maxY > other.minY
                && minZ < other.maxZ && maxZ > other.minZ;
    }
}
