/*
 * Holds one tick's reading of a player's held items, ground block, speed modifiers, movement
 * states, world, ping and eye height.
 */
package pl.elrador.duckyanticheat.data;

public record EnvironmentSnapshot(long capturedNanos, String mainHand, String offHand, String blockBelow,
                                  double movementSpeed, int speedAmplifier, int slownessAmplifier, int soulSpeedLevel,
                                  boolean flying, boolean gliding, boolean inVehicle, String world, int ping,
                                  double eyeHeight) {
    public static EnvironmentSnapshot empty() {
        // Sets potion amplifiers to -1 to mean the effect is absent. Speed is 0.1 and eye height
        // is 1.62.
        return new EnvironmentSnapshot(0L, "AIR", "AIR", "AIR", 0.1D, -1, -1, 0, false, false, false, "", 0, 1.62D);
    }
}
