/*
 * Thresholds and switches that ViolationBuffer uses to turn its decaying value into an action.
 */
package pl.elrador.duckyanticheat.engine;

public record CheckPolicy(
        double decayPerSecond,
        double alertThreshold,
        double setbackThreshold,
        double punishThreshold,
        double minimumPunishConfidence,
        boolean setbackEnabled,
        boolean punishEnabled
) {
    public CheckPolicy {
        decayPerSecond = Math.max(0.0, decayPerSecond);
        alertThreshold = Math.max(0.0, alertThreshold);
        // Clamping enforces alert at most setback at most punish, so raising a lower threshold
        // lifts the higher ones.
        setbackThreshold = Math.max(alertThreshold, setbackThreshold);
        punishThreshold = Math.max(setbackThreshold, punishThreshold);
        minimumPunishConfidence = Math.max(0.0, Math.min(1.0, minimumPunishConfidence));
    }

    /**
     * Example: conservative(0.5) gives setback and punish thresholds of 1.0, equal to alert; both
     * actions are disabled, so ViolationBuffer can only report ALERT.
     */
    public static CheckPolicy conservative(double legacyPunishThreshold) {
        double punish = Math.max(1.0, legacyPunishThreshold);
        return new CheckPolicy(0.05, 1.0, punish, punish, 0.90, false, false);
    }
}
