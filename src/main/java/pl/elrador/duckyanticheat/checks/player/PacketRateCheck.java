/*
 * Base for checks that limit how many packets of one type a player sends in a sliding time window.
 * The constructor registers the instance with the packet processor. The final handle method
 * filters updates by type, config and permissions, then records each packet in a per-player
 * counter keyed by the check id. When that counter reports a violation, the level goes to the
 * alerts system, and a command may follow under the same alert-only and max-alerts rules as the
 * movement checks. Subclasses supply only the default packet limit.
 */
package pl.elrador.duckyanticheat.checks.player;

import org.bukkit.entity.Player;

import pl.elrador.duckyanticheat.Main;
import pl.elrador.duckyanticheat.data.PlayerData;
import pl.elrador.duckyanticheat.engine.SlidingRateCounter;
import pl.elrador.duckyanticheat.packet.PacketCheck;
import pl.elrador.duckyanticheat.packet.RateLimitUpdate;
import pl.elrador.duckyanticheat.utils.DiscordHook;
import pl.elrador.duckyanticheat.utils.PermissionBypass;
import pl.elrador.duckyanticheat.utils.ViolationAlerts;
import pl.elrador.duckyanticheat.utils.managers.ConfigManager;

abstract class PacketRateCheck implements PacketCheck<RateLimitUpdate> {
    protected final Main plugin;
    private final ViolationAlerts alerts;
    private final DiscordHook discord;
    protected final ConfigManager config;
    private final String id;
    private final String path;
    private final RateLimitUpdate.Type type;

    PacketRateCheck(Main plugin, ViolationAlerts alerts, DiscordHook discord, ConfigManager config, String id, String path, RateLimitUpdate.Type type) {
        this.plugin = plugin;
        this.alerts = alerts;
        this.discord = discord;
        this.config = config;
        this.id = id;
        this.path = path;
        this.type = type;
        plugin.getPacketProcessor().registerRate(this);
    }

    @Override
    public final void handle(PlayerData data, RateLimitUpdate update) {
        Player player = update.player();
        // A player is exempt through either the general bypass or a permission built from the
        // config path, for example duckyac.bypass. followed by that path.
        if (update.type() != type
            || !plugin.getConfig().getBoolean(path + ".enabled", true)
            || !config.isCheckTpsAllowed(path)
            || PermissionBypass.hasBypass(player)
            || player.hasPermission("duckyac.bypass." + path)) {
            return;
        }

        int limit = plugin.getConfig().getInt(path + ".max-packets-per-second", defaultLimit());
        // The window is clamped to at least 1 ms and the cooldown to at least 0, and both are
        // converted to nanoseconds to match the packet receive times.
        long windowMs = Math.max(1L, plugin.getConfig().getLong(path + ".window-ms", 1_000L));
        long cooldownMs = Math.max(0L, plugin.getConfig().getLong(path + ".violation-cooldown-ms", 500L));
        // Each check id has its own counter in the player data, so different rate checks do not
        // share counts.
        SlidingRateCounter.Result result = data.rateCounter(id).record(update.receivedNanos(), windowMs * 1_000_000L, limit, cooldownMs * 1_000_000L);
        if (plugin.getConfig().getBoolean(path + ".debug", false)) {
            plugin.getLogger().info("[DuckyAC] " + id + " action=" + update.action() + " count=" + result.count() + "/" + limit + " window=" + windowMs + "ms");
        }
        if (!result.violation()) {
            return;
        }

        int vl = alerts.reportViolation(player.getName(), id);
        if (plugin.getConfig().getBoolean(path + ".alert-only", true)) {
            return;
        }
        int maxAlerts = plugin.getConfig().getInt(path + ".max-alerts", 10);
        if (vl >= maxAlerts) {
            String command = plugin.getConfig().getString(path + ".command", "kick %player% " + id);
            alerts.executePunishment(player.getName(), id, command);
            discord.sendPunishmentCommand(player.getName(), command);
        }
    }

    /**
     * Used when the config has no max-packets-per-second value for this path.
     */
    protected abstract int defaultLimit();
}
