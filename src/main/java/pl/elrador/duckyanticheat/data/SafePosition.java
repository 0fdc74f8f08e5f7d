/*
 * Holds a saved standing spot: world UUID, coordinates, facing and capture time.
 */
package pl.elrador.duckyanticheat.data;

public record SafePosition(String world, double x, double y, double z, float yaw, float pitch, long capturedNanos) {
}
