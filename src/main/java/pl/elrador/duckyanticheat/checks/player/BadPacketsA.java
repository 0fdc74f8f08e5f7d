/*
 * Checks rotation updates delivered by the packet processor for invalid angles and for unusual
 * ratios between yaw and pitch change. The constructor registers the class both as a Bukkit
 * listener, for quit cleanup, and as a movement check. Each update with a changed rotation is
 * first tested for invalid angles, which flag at once; otherwise the yaw and pitch deltas from the
 * player's stored last rotation form a ratio that must stay inside configured bounds. The last yaw
 * and pitch live in two concurrent maps keyed by UUID and are removed on quit.
 */
package pl.elrador.duckyanticheat.checks.player;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

import pl.elrador.duckyanticheat.Main;
import pl.elrador.duckyanticheat.data.PlayerData;
import pl.elrador.duckyanticheat.engine.RotationMath;
import pl.elrador.duckyanticheat.packet.MovementUpdate;
import pl.elrador.duckyanticheat.packet.PacketCheck;
import pl.elrador.duckyanticheat.utils.DiscordHook;
import pl.elrador.duckyanticheat.utils.PermissionBypass;
import pl.elrador.duckyanticheat.utils.ViolationAlerts;
import pl.elrador.duckyanticheat.utils.managers.ConfigManager;

public class BadPacketsA implements PacketCheck<MovementUpdate>, Listener {

    private final ConfigManager config;
    private final ViolationAlerts alerts;
    private final DiscordHook discordHook;

    /**
     * Last rotation per player. Invalid rotations return before these maps are updated, so they
     * never become the baseline for the next delta.
     */
    private final Map<UUID, Float> lastYaw = new ConcurrentHashMap<>();
    private final Map<UUID, Float> lastPitch = new ConcurrentHashMap<>();

    public BadPacketsA(Main plugin, ViolationAlerts alerts, DiscordHook discordHook, ConfigManager config) {
        this.config = config;
        this.alerts = alerts;
        this.discordHook = discordHook;
        Bukkit.getPluginManager().registerEvents(this, plugin);
        plugin.getPacketProcessor().registerMovement(this);
    }

    @Override
    public void handle(PlayerData data, MovementUpdate update) {
        if (!config.isBadPacketsAEnabled()) return;
        if (!config.isCheckTpsAllowed("badpackets-a")) return;
        if (!update.frame().rotationChanged()) return;

        Player player = update.player();
        if (PermissionBypass.hasBypass(player)) return;
        if (player.hasPermission("duckyac.bypass.badpackets-a")) return;

        float yaw = update.frame().yaw();
        float pitch = update.frame().pitch();
        if (RotationMath.isInvalid(yaw, pitch)) {
            // NaN in the ratio slot marks the invalid-angle case in the debug line, while the raw
            // yaw and pitch go in the delta slots.
            handleViolation(player, Float.NaN, yaw, pitch);
            return;
        }

        UUID uuid = player.getUniqueId();
        // On a player's first update the previous values default to the current ones, so both
        // deltas are zero and the minimum-delta test below returns without flagging.
        float previousYaw = lastYaw.getOrDefault(uuid, yaw);
        float previousPitch = lastPitch.getOrDefault(uuid, pitch);
        lastYaw.put(uuid, yaw);
        lastPitch.put(uuid, pitch);

        float dy = RotationMath.wrappedDelta(yaw, previousYaw);
        float dp = Math.abs(pitch - previousPitch);

        // Both deltas must reach the minimum; with a positive minimum this also keeps dp away from
        // zero before the division.
        if (dy < config.getBadPacketsAMinDelta() || dp < config.getBadPacketsAMinDelta()) return;

        // E.g. dy 10 and dp 2 give a ratio of 5, which flags if it is above the maximum or below
        // the minimum ratio.
        float ratio = dy / dp;
        if (ratio > config.getBadPacketsAMaxRatio() || ratio < config.getBadPacketsAMinRatio()) {
            handleViolation(player, ratio, dy, dp);
        }
    }

    private void handleViolation(Player player, float ratio, float dy, float dp) {
        int vl = alerts.reportViolation(player.getName(), "BadPacketsA");
        if (config.isBadPacketsADebugMode()) {
            Bukkit.getLogger().info("[DuckyAC] (BadPacketsA Debug) " + player.getName()
                    + " ratio=" + ratio + " dy=" + dy + " dp=" + dp + " VL=" + vl);
        }

        // The threshold test is >=, so the punishment command runs again on each later violation.
        if (vl >= config.getMaxBadPacketsAAlerts()) {
            String cmd = config.getBadPacketsACommand();
            alerts.executePunishment(player.getName(), "BadPacketsA", cmd);
            discordHook.sendPunishmentCommand(player.getName(), cmd);
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        lastYaw.remove(uuid);
        lastPitch.remove(uuid);
    }
}
