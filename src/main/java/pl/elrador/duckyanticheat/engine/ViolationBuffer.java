/*
 * Per-check score that rises by weight times confidence on each failure and drains linearly at the
 * policy's decay rate; fail and pass both decay first.
 */
package pl.elrador.duckyanticheat.engine;

/**
 * Time-decaying buffer used to convert atomic evidence into proportional actions.
 */
public final class ViolationBuffer {
    private double value;
    private long lastUpdateNanos;

    public ViolationBuffer(long initialTimestampNanos) {
        this.lastUpdateNanos = initialTimestampNanos;
    }

    public synchronized ViolationDecision fail(CheckEvidence evidence, CheckPolicy policy, long timestampNanos) {
        decay(policy, timestampNanos);
        value += evidence.weight() * evidence.confidence();
        CheckAction action = CheckAction.NONE;
        // Checked in priority order; punishment also needs this single evidence to meet the
        // confidence floor, otherwise a high value falls through to SETBACK or ALERT.
        if (policy.punishEnabled()
                && evidence.confidence() >= policy.minimumPunishConfidence()
                && value >= policy.punishThreshold()) {
            action = CheckAction.PUNISH;
        } else if (policy.setbackEnabled() && value >= policy.setbackThreshold()) {
            action = CheckAction.SETBACK;
        } else if (value >= policy.alertThreshold()) {
            action = CheckAction.ALERT;
        }
        return new ViolationDecision(value, action);
    }

    public synchronized double pass(CheckPolicy policy, long timestampNanos) {
        decay(policy, timestampNanos);
        return value;
    }

    /**
     * Returns the stored value without applying decay since the last fail or pass.
     */
    public synchronized double value() { return value; }

    private void decay(CheckPolicy policy, long timestampNanos) {
        // Timestamps at or before the last update skip decay and leave lastUpdateNanos unchanged.
        // Example: 0.05 per second over 10 s removes 0.5.
        if (timestampNanos <= lastUpdateNanos) return;
        double seconds = (timestampNanos - lastUpdateNanos) / 1_000_000_000.0;
        value = Math.max(0.0, value - seconds * policy.decayPerSecond());
        lastUpdateNanos = timestampNanos;
    }
}
