package pl.elrador.duckyanticheat.engine;

/**
 * Immutable three-component vector used by the movement engine.
 */
public record Vec3(double x, double y, double z) {}
