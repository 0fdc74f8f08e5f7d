/*
 * Thread-safe sliding-window counter: record adds one event, drops events older than the window
 * and flags a violation when the count exceeds the limit, throttled by a cooldown.
 */
package pl.elrador.duckyanticheat.engine;

import java.util.ArrayDeque;

/**
 * Low-overhead sliding event counter.
 */
public final class SlidingRateCounter {
    private final ArrayDeque<Long> samples = new ArrayDeque<>();
    private long lastTimestamp;
    private long lastViolation = Long.MIN_VALUE;

    public synchronized Result record(
            long timestampNanos,
            long windowNanos,
            int maxEvents,
            long cooldownNanos
    ) {
        // Timestamps never move backward, so an out-of-order call is counted at the latest time
        // seen.
        long timestamp = Math.max(lastTimestamp, timestampNanos);
        lastTimestamp = timestamp;
        long cutoff = timestamp - Math.max(1L, windowNanos);
        while (!samples.isEmpty() && samples.peekFirst() <= cutoff) {
            samples.removeFirst();
        }
        samples.addLast(timestamp);

        // Example: maxEvents 3 and four events inside the window give count 4 and a violation; the
        // first violation passes the cooldown unconditionally.
        boolean overLimit = samples.size() > Math.max(0, maxEvents);
        boolean cooldownPassed = lastViolation == Long.MIN_VALUE
                || timestamp - lastViolation >= Math.max(0L, cooldownNanos);
        boolean violation = overLimit && cooldownPassed;
        if (violation) lastViolation = timestamp;
        return new Result(samples.size(), violation);
    }

    public record Result(int count, boolean violation) {}
}
