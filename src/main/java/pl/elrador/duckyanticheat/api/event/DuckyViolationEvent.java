/*
 * Immutable Bukkit event that reports a player's violation level for one check, stamped with a
 * time in milliseconds. The async flag goes to the Bukkit Event constructor. Like the punishment
 * event, it keeps only the player's name, so getPlayer resolves it through Bukkit on each call and
 * gives null for an offline player. toViolationInfo copies the same four values into the API's
 * ViolationInfo.
 */
package pl.elrador.duckyanticheat.api.event;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

import pl.elrador.duckyanticheat.api.ViolationInfo;

/**
 * Event carrying a player's violation level for a check.
 */
public class DuckyViolationEvent extends Event {

    /**
     * One list per event class, shared by every instance; Bukkit reaches it through the static
     * getHandlerList.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final String playerName;
    private final String checkId;
    private final int violationLevel;
    private final long timestampMillis;

    public DuckyViolationEvent(String playerName, String checkId, int violationLevel, long timestampMillis, boolean async) {
        super(async);
        this.playerName = playerName;
        this.checkId = checkId;
        this.violationLevel = violationLevel;
        this.timestampMillis = timestampMillis;
    }

    public String getPlayerName() {
        return playerName;
    }

    public Player getPlayer() {
        return Bukkit.getPlayerExact(playerName);
    }

    public String getCheckId() {
        return checkId;
    }

    public int getViolationLevel() {
        return violationLevel;
    }

    public long getTimestampMillis() {
        return timestampMillis;
    }

    /**
     * Builds a new ViolationInfo on each call, with fields passed in the order name, check, level,
     * time.
     */
    public ViolationInfo toViolationInfo() {
        return new ViolationInfo(playerName, checkId, violationLevel, timestampMillis);
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
