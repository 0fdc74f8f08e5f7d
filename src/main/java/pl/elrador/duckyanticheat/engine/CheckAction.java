/*
 * Escalation levels a violation decision can carry, ordered from no action to punishment.
 */
package pl.elrador.duckyanticheat.engine;

public enum CheckAction {
    NONE, ALERT, SETBACK, PUNISH
}
