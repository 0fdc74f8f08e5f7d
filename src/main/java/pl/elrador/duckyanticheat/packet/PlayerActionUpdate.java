/*
 * Immutable record of one player action: its kind, hand, an integer value and the receive time in
 * nanoseconds.
 */
package pl.elrador.duckyanticheat.packet;

import org.bukkit.entity.Player;

public record PlayerActionUpdate(Player player, Type type, boolean offHand, int value, long receivedNanos) {
    public enum Type {
        USE_ITEM,
        RELEASE_USE_ITEM,
        HELD_ITEM,
        START_SNEAK,
        STOP_SNEAK,
        START_SPRINT,
        STOP_SPRINT
    }
}
