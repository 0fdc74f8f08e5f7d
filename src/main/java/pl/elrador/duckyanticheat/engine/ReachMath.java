package pl.elrador.duckyanticheat.engine;

import java.util.List;

/**
 * Reach helpers: distance from an eye point to the nearest point of a box (0 inside it).
 */
public final class ReachMath {
    private ReachMath() {}

    public static double distance(Vec3 eye, Aabb box) {
        double dx = eye.x() - Math.max(box.minX(), Math.min(eye.x(), box.maxX()));
        double dy = eye.y() - Math.max(box.minY(), Math.min(eye.y(), box.maxY()));
        double dz = eye.z() - Math.max(box.minZ(), Math.min(eye.z(), box.maxZ()));
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** The smallest distance to any of the boxes, or infinity when there are none. */
    public static double distance(Vec3 eye, List<Aabb> boxes) {
        double best = Double.POSITIVE_INFINITY;
        for (Aabb box : boxes) best = Math.min(best, distance(eye, box));
        return best;
    }
}
