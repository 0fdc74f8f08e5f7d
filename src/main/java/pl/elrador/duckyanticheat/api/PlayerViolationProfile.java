/*
 * Read-only snapshot of one player's violation levels and last-violation times, both keyed by
 * check id. The constructor copies each map into an insertion-ordered, unmodifiable map and drops
 * entries with null keys, null values or values of zero or below. As a result every stored level
 * is at least 1, and later changes to the caller's maps do not reach the profile. The query
 * methods compute totals, maxima and the leading check from this snapshot, and toViolationList
 * turns each entry into a ViolationInfo.
 */
package pl.elrador.duckyanticheat.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public final class PlayerViolationProfile {

    private final String playerName;
    private final Map<String, Integer> violations;
    private final Map<String, Long> lastViolationTimes;

    public PlayerViolationProfile(
            String playerName,
            Map<String, Integer> violations,
            Map<String, Long> lastViolationTimes
    ) {
        // Trimmed; null becomes "".
        this.playerName = playerName == null ? "" : playerName.trim();
        this.violations = copyIntMap(violations);
        this.lastViolationTimes = copyLongMap(lastViolationTimes);
    }

    public String getPlayerName() {
        return playerName;
    }

    public Map<String, Integer> getViolations() {
        return violations;
    }

    public Map<String, Long> getLastViolationTimes() {
        return lastViolationTimes;
    }

    public Set<String> getCheckIds() {
        // Returns a new ordered copy of the keys, so only checks with a positive level appear.
        return Collections.unmodifiableSet(new LinkedHashSet<>(violations.keySet()));
    }

    /**
     * A null or unknown id gives 0.
     */
    public int getViolationLevel(String checkId) {
        if (checkId == null) {
            return 0;
        }

        return violations.getOrDefault(checkId, 0);
    }

    public long getLastViolationTimeMillis(String checkId) {
        if (checkId == null) {
            return 0L;
        }

        return lastViolationTimes.getOrDefault(checkId, 0L);
    }

    /**
     * Sums every stored level; for example levels 3 and 4 give 7.
     */
    public int getTotalViolationLevel() {
        int total = 0;

        for (int value : violations.values()) {
            total += value;
        }

        return total;
    }

    /**
     * Starting at 0 is enough because every kept level is positive, and an empty profile returns
     * 0.
     */
    public int getHighestViolationLevel() {
        int highest = 0;

        for (int value : violations.values()) {
            highest = Math.max(highest, value);
        }

        return highest;
    }

    /**
     * Picks the highest level and breaks ties by the later last-violation time; when times are
     * also equal, the entry met first in map order is kept. For example fly=3 at t=100 and speed=3
     * at t=200 gives speed, and an empty profile gives an empty Optional.
     */
    public Optional<String> getHighestViolationCheckId() {
        String highestCheck = null;
        int highestValue = 0;
        long newestTime = 0L;

        for (Map.Entry<String, Integer> entry : violations.entrySet()) {
            String checkId = entry.getKey();
            int value = entry.getValue();
            // A check with no stored time counts as 0 and so loses any tie against a check that
            // has a time.
            long lastTime = lastViolationTimes.getOrDefault(checkId, 0L);

            if (highestCheck == null
                    || value > highestValue
                    || (value == highestValue && lastTime > newestTime)) {
                highestCheck = checkId;
                highestValue = value;
                newestTime = lastTime;
            }
        }

        return Optional.ofNullable(highestCheck);
    }

    public boolean hasViolations() {
        return !violations.isEmpty();
    }

    /**
     * Builds one entry per check in insertion order; checks with no stored time get 0.
     */
    public List<ViolationInfo> toViolationList() {
        List<ViolationInfo> result = new ArrayList<>();

        for (Map.Entry<String, Integer> entry : violations.entrySet()) {
            result.add(new ViolationInfo(
                    playerName,
                    entry.getKey(),
                    entry.getValue(),
                    lastViolationTimes.getOrDefault(entry.getKey(), 0L)
            ));
        }

        return Collections.unmodifiableList(result);
    }

    @Override
    public String toString() {
        return "PlayerViolationProfile{"
                + "playerName='" + playerName + '\''
                + ", violations=" + violations
                + '}';
    }

    private static Map<String, Integer> copyIntMap(Map<String, Integer> source) {
        Map<String, Integer> copy = new LinkedHashMap<>();

        if (source != null) {
            for (Map.Entry<String, Integer> entry : source.entrySet()) {
                // Skipping levels of zero or below keeps such checks out of getCheckIds,
                // hasViolations and the totals.
                if (entry.getKey() == null || entry.getValue() == null || entry.getValue() <= 0) {
                    continue;
                }

                copy.put(entry.getKey(), entry.getValue());
            }
        }

        return Collections.unmodifiableMap(copy);
    }

    private static Map<String, Long> copyLongMap(Map<String, Long> source) {
        Map<String, Long> copy = new LinkedHashMap<>();

        if (source != null) {
            for (Map.Entry<String, Long> entry : source.entrySet()) {
                // Times of zero or below are dropped, so lookups for those checks fall back to 0L.
                if (entry.getKey() == null || entry.getValue() == null || entry.getValue() <= 0L) {
                    continue;
                }

                copy.put(entry.getKey(), entry.getValue());
            }
        }

        return Collections.unmodifiableMap(copy);
    }
}
