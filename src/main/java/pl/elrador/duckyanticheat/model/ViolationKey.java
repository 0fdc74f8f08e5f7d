/*
 * Map key for ViolationAlerts that pairs a player name with a check type. Names match regardless
 * of case, but check types must match exactly, so "Steve" and "steve" with "ReachA" share one
 * entry while "reacha" gets its own. Either field may be null.
 */
package pl.elrador.duckyanticheat.model;

import java.util.Locale;
import java.util.Objects;

public final class ViolationKey {

    private final String playerName;
    private final String checkType;

    public ViolationKey(String playerName, String checkType) {
        this.playerName = playerName;
        this.checkType = checkType;
    }

    public String getPlayerName() {
        return playerName;
    }

    public String getCheckType() {
        return checkType;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof ViolationKey that)) {
            return false;
        }

        return (playerName == null ? that.playerName == null : playerName.equalsIgnoreCase(that.playerName))
                && Objects.equals(checkType, that.checkType);
    }

    @Override
    public int hashCode() {
        // Lower-cases the name with Locale.ROOT, so names that differ only in ASCII letter case
        // hash alike whatever the server's locale.
        return Objects.hash(playerName == null ? null : playerName.toLowerCase(Locale.ROOT), checkType);
    }
}
