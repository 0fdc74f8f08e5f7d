package pl.elrador.duckyanticheat.engine;

/**
 * Conservative movement-clock balance. The balance starts 150 ms in credit; a positive balance
 * means the client has sent movement faster than the normal clock.
 */
public final class TimerBalance {
    private static final long EXPECTED_INTERVAL_NANOS = 50_000_000L;
    private static final long MAX_ELAPSED_NANOS = 1_000_000_000L;
    private long lastPacketNanos;
    private long balanceNanos;

    /**
     * Starts 150 ms in debt, giving three packets of slack.
     */
    public TimerBalance(long firstPacketNanos) {
        this.lastPacketNanos = firstPacketNanos;
        this.balanceNanos = -3 * EXPECTED_INTERVAL_NANOS;
    }

    /**
     * Returns true when the balance exceeds the threshold. A negative threshold counts as 0.
     */
    public boolean record(long packetNanos, long thresholdNanos) {
        // Elapsed time is clamped to 0..1 s. An out-of-order packet counts as 0 ms, and a long
        // pause repays at most 950 ms.
        long elapsed = Math.max(0L, Math.min(MAX_ELAPSED_NANOS, packetNanos - lastPacketNanos));
        lastPacketNanos = Math.max(lastPacketNanos, packetNanos);
        // Example: packets 25 ms apart each add 25 ms. From -150 ms, the seventh packet reaches
        // +25 ms and exceeds a 0 threshold.
        balanceNanos = Math.max(-MAX_ELAPSED_NANOS, balanceNanos + EXPECTED_INTERVAL_NANOS - elapsed);
        if (balanceNanos <= Math.max(0L, thresholdNanos)) return false;
        // Paying back one interval means repeated flags need continued excess.
        balanceNanos -= EXPECTED_INTERVAL_NANOS;
        return true;
    }

    public long balanceNanos() { return balanceNanos; }
}
