/*
 * Immutable record of one rate-limited event: kind, action text, hand, entity id and nanosecond
 * receive time.
 */
package pl.elrador.duckyanticheat.packet;

import org.bukkit.entity.Player;

public record RateLimitUpdate(
        Player player,
        Type type,
        String action,
        boolean offHand,
        int entityId,
        long receivedNanos
) {
    public enum Type {
        INTERACTION,
        ANIMATION,
        ENTITY_INTERACTION
    }
}
