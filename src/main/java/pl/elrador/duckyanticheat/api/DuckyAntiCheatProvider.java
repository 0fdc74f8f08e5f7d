/*
 * Static lookup of the DuckyAntiCheatAPI registered in Bukkit's services manager. Each call
 * queries the manager again and offers Optional, nullable, boolean and throwing forms of the same
 * lookup.
 */
package pl.elrador.duckyanticheat.api;

import java.util.Optional;

import org.bukkit.Bukkit;

public final class DuckyAntiCheatProvider {

    private DuckyAntiCheatProvider() {
    }

    public static Optional<DuckyAntiCheatAPI> get() {
        return Optional.ofNullable(getOrNull());
    }

    public static DuckyAntiCheatAPI getOrNull() {
        return Bukkit.getServicesManager().load(DuckyAntiCheatAPI.class);
    }

    public static boolean isAvailable() {
        return getOrNull() != null;
    }

    /**
     * Throws IllegalStateException when no implementation is registered.
     */
    public static DuckyAntiCheatAPI require() {
        return get().orElseThrow(() -> new IllegalStateException("DuckyAntiCheat API is not available"));
    }
}
