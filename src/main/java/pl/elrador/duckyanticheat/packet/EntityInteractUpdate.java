/*
 * Entity interaction carrying target id, action name and receive time.
 */
package pl.elrador.duckyanticheat.packet;

import org.bukkit.entity.Player;

public record EntityInteractUpdate(Player player, int entityId, String action, long receivedNanos) {}
