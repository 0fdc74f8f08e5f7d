package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** Stand-in for Paper's API. */
public class PlayerJoinEvent extends PlayerEvent {
    public PlayerJoinEvent(Player player) { super(player); }
}
