/*
 * Holds one tick's ground-support and exemption state for a player, plus the last safe position.
 */
package pl.elrador.duckyanticheat.data;

public record PositionEnvironmentSnapshot(long capturedNanos, String world, boolean supported, boolean exempt,
                                          SafePosition safePosition) {

    public static PositionEnvironmentSnapshot empty() {
        // By default a player is exempt and has no safe position until the first refresh.
        return new PositionEnvironmentSnapshot(0L, "", false, true, null);
    }
}
