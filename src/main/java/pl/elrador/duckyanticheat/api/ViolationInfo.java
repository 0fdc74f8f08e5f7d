/*
 * Immutable record of one player's violation level and last-violation time for a single check. The
 * constructor trims the names and rejects blank ones, and it clamps negative numbers to zero. The
 * age helpers work from a current time passed in by the caller rather than reading the clock.
 */
package pl.elrador.duckyanticheat.api;

import java.util.Objects;

public final class ViolationInfo {

    private final String playerName;
    private final String checkId;
    private final int violationLevel;
    private final long lastViolationTimeMillis;

    public ViolationInfo(
            String playerName,
            String checkId,
            int violationLevel,
            long lastViolationTimeMillis
    ) {
        // Null or blank values throw IllegalArgumentException.
        this.playerName = requireText(playerName, "playerName");
        this.checkId = requireText(checkId, "checkId");
        // Negative inputs are clamped, so -2 is stored as 0.
        this.violationLevel = Math.max(0, violationLevel);
        this.lastViolationTimeMillis = Math.max(0L, lastViolationTimeMillis);
    }

    public String getPlayerName() {
        return playerName;
    }

    public String getCheckId() {
        return checkId;
    }

    public int getViolationLevel() {
        return violationLevel;
    }

    public long getLastViolationTimeMillis() {
        return lastViolationTimeMillis;
    }

    /**
     * Returns 0 when no time is recorded or when the current time is not later. For example,
     * last=1000 and now=1500 give 500, while now=900 gives 0.
     */
    public long getAgeMillis(long currentTimeMillis) {
        if (lastViolationTimeMillis <= 0L || currentTimeMillis <= lastViolationTimeMillis) {
            return 0L;
        }

        return currentTimeMillis - lastViolationTimeMillis;
    }

    /**
     * A negative maximum counts as 0, so any positive age is older; a record with no time has age
     * 0 and returns false.
     */
    public boolean isOlderThan(long currentTimeMillis, long maxAgeMillis) {
        return getAgeMillis(currentTimeMillis) > Math.max(0L, maxAgeMillis);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof ViolationInfo that)) {
            return false;
        }

        // All four fields take part, so the same player and check with a different level or time
        // are not equal.
        return violationLevel == that.violationLevel
                && lastViolationTimeMillis == that.lastViolationTimeMillis
                && playerName.equals(that.playerName)
                && checkId.equals(that.checkId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(playerName, checkId, violationLevel, lastViolationTimeMillis);
    }

    @Override
    public String toString() {
        return "ViolationInfo{"
                + "playerName='" + playerName + '\''
                + ", checkId='" + checkId + '\''
                + ", violationLevel=" + violationLevel
                + ", lastViolationTimeMillis=" + lastViolationTimeMillis
                + '}';
    }

    private static String requireText(String value, String name) {
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException(name + " cannot be null or empty");
        }
        return value.trim();
    }
}
