/*
 * Callback a check registers to receive one update type with player state.
 */
package pl.elrador.duckyanticheat.packet;

import pl.elrador.duckyanticheat.data.PlayerData;

@FunctionalInterface
public interface PacketCheck<T> {
    void handle(PlayerData data, T update);
}
