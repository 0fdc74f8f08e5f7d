/*
 * Pairs a player with one resolved movement frame for checks.
 */
package pl.elrador.duckyanticheat.packet;

import org.bukkit.entity.Player;

import pl.elrador.duckyanticheat.data.MovementFrame;

public record MovementUpdate(Player player, MovementFrame frame) {}
