/*
 * Pairs the buffer value after a failure with the action it triggered.
 */
package pl.elrador.duckyanticheat.engine;

public record ViolationDecision(double buffer, CheckAction action) {}
