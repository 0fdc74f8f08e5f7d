/*
 * Holds one client movement packet's position, rotation, flags and arrival time.
 */
package pl.elrador.duckyanticheat.data;

public record MovementFrame(long receivedNanos, double x, double y, double z, float yaw, float pitch,
                            boolean positionChanged, boolean rotationChanged, boolean clientOnGround) {
}
