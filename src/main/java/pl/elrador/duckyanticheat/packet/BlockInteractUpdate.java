/*
 * Block placement or digging event with coordinates and receive time.
 */
package pl.elrador.duckyanticheat.packet;

import org.bukkit.entity.Player;

public record BlockInteractUpdate(Player player, Type type, int x, int y, int z, long receivedNanos) {
    public enum Type { PLACE, DIG_START, DIG_STOP, DIG_ABORT }
}
