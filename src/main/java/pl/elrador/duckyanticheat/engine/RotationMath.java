package pl.elrador.duckyanticheat.engine;

/**
 * Rotation helpers for packet rotations.
 */
public final class RotationMath {
    private RotationMath() {}

    public static boolean isInvalid(float yaw, float pitch) {
        return !Float.isFinite(yaw) || !Float.isFinite(pitch) || Math.abs(pitch) > 90.0F;
    }

    /** Absolute yaw difference wrapped into 0..180 degrees. */
    public static float wrappedDelta(float yaw, float previousYaw) {
        float delta = Math.abs(yaw - previousYaw) % 360.0F;
        return delta > 180.0F ? 360.0F - delta : delta;
    }
}
