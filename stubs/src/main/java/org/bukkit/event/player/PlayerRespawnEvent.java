package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** Stand-in for Paper's API. */
public class PlayerRespawnEvent extends PlayerEvent {
    public PlayerRespawnEvent(Player player) { super(player); }
}
