/*
 * Permission tests for skipping checks: duckyac.bypass exempts a player from every check, and
 * duckyac.bypass.<check> exempts them from one.
 */
package pl.elrador.duckyanticheat.utils;

import org.bukkit.entity.Player;

public final class PermissionBypass {
    private static final String BYPASS = "duckyac.bypass";

    private PermissionBypass() {
    }

    public static boolean hasBypass(Player player) {
        return player.hasPermission(BYPASS);
    }

    public static boolean hasBypass(Player player, String check) {
        return hasBypass(player) || player.hasPermission(BYPASS + "." + check);
    }
}
