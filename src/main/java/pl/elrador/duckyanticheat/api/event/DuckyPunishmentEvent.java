/*
 * Immutable Bukkit event that carries a punishment command issued for a player by a check, along
 * with the player's name, the check id and a millisecond time stamp. The async flag goes straight
 * to the Bukkit Event constructor. getPlayer looks the name up again on every call, so it returns
 * null once that player is offline. Bukkit needs the static getHandlerList, which returns the same
 * shared HandlerList as getHandlers.
 */
package pl.elrador.duckyanticheat.api.event;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Event carrying a punishment command issued for a player by a check.
 */
public class DuckyPunishmentEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    private final String playerName;
    private final String checkId;
    private final String command;
    private final long timestampMillis;

    public DuckyPunishmentEvent(String playerName, String checkId, String command, long timestampMillis, boolean async) {
        super(async);
        this.playerName = playerName;
        this.checkId = checkId;
        this.command = command;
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

    public String getCommand() {
        return command;
    }

    public long getTimestampMillis() {
        return timestampMillis;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
