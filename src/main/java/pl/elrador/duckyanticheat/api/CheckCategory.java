/*
 * Fixed set of groups that a CheckInfo must be assigned to.
 */
package pl.elrador.duckyanticheat.api;

public enum CheckCategory {
    COMBAT,
    ELYTRA,
    MOVEMENT,
    PLACE,
    PLAYER,
    CUSTOM
}
