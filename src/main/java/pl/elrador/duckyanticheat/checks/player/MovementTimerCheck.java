/*
 * Shared base for movement-timing checks that are identified by an id and read their settings from
 * a config path. The constructor registers the instance with the packet processor, so creating a
 * subclass is enough to receive movement updates. Subclasses call eligible to decide whether to
 * judge an update and flag to report one. flag escalates to a punishment command only when
 * alert-only is off and the reported level reaches max-alerts.
 */
package pl.elrador.duckyanticheat.checks.player;

import org.bukkit.entity.Player;

import pl.elrador.duckyanticheat.Main;
import pl.elrador.duckyanticheat.data.PlayerData;
import pl.elrador.duckyanticheat.packet.MovementUpdate;
import pl.elrador.duckyanticheat.packet.PacketCheck;
import pl.elrador.duckyanticheat.utils.DiscordHook;
import pl.elrador.duckyanticheat.utils.PermissionBypass;
import pl.elrador.duckyanticheat.utils.ViolationAlerts;
import pl.elrador.duckyanticheat.utils.managers.ConfigManager;

abstract class MovementTimerCheck implements PacketCheck<MovementUpdate> {
    protected final Main plugin;
    protected final ConfigManager config;
    private final ViolationAlerts alerts;
    private final DiscordHook discord;
    private final String id;
    protected final String path;

    MovementTimerCheck(Main plugin, ViolationAlerts alerts, DiscordHook discord, ConfigManager config, String id, String path) {
        this.plugin = plugin;
        this.alerts = alerts;
        this.discord = discord;
        this.config = config;
        this.id = id;
        this.path = path;
        plugin.getPacketProcessor().registerMovement(this);
    }

    protected boolean eligible(PlayerData data, Player player, long now) {
        // The grace is configured in milliseconds and compared in nanoseconds, so the default 1500
        // becomes 1,500,000,000 ns.
        long grace = plugin.getConfig().getLong(path + ".grace-ms", 1500L) * 1_000_000L;
        // Updates within the grace window after either joining or teleporting are skipped, as are
        // disabled checks, low TPS and bypassing players.
        return plugin.getConfig().getBoolean(path + ".enabled", true)
            && config.isCheckTpsAllowed(path)
            && !PermissionBypass.hasBypass(player, path)
            && now - data.joinedNanos() >= grace
            && now - data.teleportNanos() >= grace;
    }

    protected void flag(Player player, String detail) {
        int vl = alerts.reportViolation(player.getName(), id);
        if (plugin.getConfig().getBoolean(path + ".debug", false)) {
            plugin.getLogger().info("[DuckyAC] " + id + " " + detail + " VL=" + vl);
        }
        // alert-only defaults to true, so without config no punishment runs. Otherwise the command
        // runs on every flag once the reported level is at least max-alerts, which defaults to 10.
        if (plugin.getConfig().getBoolean(path + ".alert-only", true)
            || vl < plugin.getConfig().getInt(path + ".max-alerts", 10)) {
            return;
        }

        String command = plugin.getConfig().getString(path + ".command", "kick %player% " + id);
        alerts.executePunishment(player.getName(), id, command);
        discord.sendPunishmentCommand(player.getName(), command);
    }
}
