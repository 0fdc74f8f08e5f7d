/*
 * Flags players whose block placements come too often or too evenly within a sliding one-second
 * window. Each placement drops that player's timestamps older than the window, appends the current
 * time, and compares the count with a hard per-second cap. Once enough samples exist, the gaps
 * between consecutive timestamps are averaged and their spread is measured, and either a low
 * average or a low spread under a separate cap counts as a violation. A violation reports, may
 * cancel the event, may log debug data and punishes at a threshold, and quitting discards the
 * player's history.
 */
package pl.elrador.duckyanticheat.checks.place;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerQuitEvent;

import pl.elrador.duckyanticheat.Main;
import pl.elrador.duckyanticheat.utils.DiscordHook;
import pl.elrador.duckyanticheat.utils.MathUtil;
import pl.elrador.duckyanticheat.utils.PermissionBypass;
import pl.elrador.duckyanticheat.utils.ViolationAlerts;
import pl.elrador.duckyanticheat.utils.managers.ConfigManager;

public class FastPlaceB implements Listener {

    private final ConfigManager config;
    private final ViolationAlerts alerts;
    private final DiscordHook discordHook;

    /**
     * Window length: a timestamp more than this many milliseconds older than the current placement
     * is dropped, so each list holds about one second of placements.
     */
    private static final long WINDOW_MS = 1000L;

    /**
     * Keyed by player UUID. The map is concurrent, but the inner ArrayLists are plain lists
     * mutated in place by onBlockPlace.
     */
    private final Map<UUID, List<Long>> placeTimes = new ConcurrentHashMap<>();

    public FastPlaceB(Main plugin, ViolationAlerts alerts, DiscordHook discordHook, ConfigManager config) {
        this.config = config;
        this.alerts = alerts;
        this.discordHook = discordHook;
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    @EventHandler
    public void onBlockPlace(BlockPlaceEvent event) {
        Player player = event.getPlayer();

        if (!config.isFastPlaceBEnabled()) return;
        if (!config.isCheckTpsAllowed("fastplace-b")) return;
        if (PermissionBypass.hasBypass(player)) return;
        if (player.hasPermission("duckyac.bypass.fastplace-b")) return;

        UUID uuid = player.getUniqueId();
        long now = System.currentTimeMillis();

        List<Long> times = placeTimes.computeIfAbsent(uuid, k -> new ArrayList<>());

        // Pruning happens before adding, so the count includes the current placement; e.g. stamps
        // 0, 400, 900 and now=1200 leave 400, 900, 1200, because only 1200-0 exceeds 1000.
        times.removeIf(t -> now - t > WINDOW_MS);
        times.add(now);

        int maxPerSecond = config.getFastPlaceBMaxPerSecond();
        // The comparison is strict, so with a cap of 10 the eleventh placement inside the window
        // trips it, and the gap statistics are skipped for that placement.
        if (times.size() > maxPerSecond) {
            handleViolation(player, event, times.size(), "HardLimit");
            return;
        }

        // One gap needs two timestamps, so configured values below 2 are raised to 2.
        int minSamples = Math.max(2, config.getFastPlaceBMinSamples());
        if (times.size() < minSamples) {
            return;
        }

        // n timestamps give n-1 gaps; e.g. stamps 100, 150, 200 give gaps 50 and 50, an average of
        // 50 and a standard deviation of 0.
        List<Long> gaps = getGaps(times);
        double avgGap = MathUtil.average(gaps);
        double stdDev = MathUtil.standardDeviation(gaps);

        double minAvg = config.getFastPlaceBMinAvgGap();
        double minStd = config.getFastPlaceBMinStdDev();
        double suspiciousAvg = config.getFastPlaceBSuspiciousAvgCap();

        boolean tooFastSteady = avgGap < minAvg;
        // Low spread alone is not enough: the average gap must also be under the suspicious cap,
        // so slow but regular placing is not flagged.
        boolean suspiciouslySteady = stdDev < minStd && avgGap < suspiciousAvg;

        if (tooFastSteady || suspiciouslySteady) {
            handleViolation(player, event, avgGap, stdDev);
        }
    }

    /**
     * The hard-limit path passes the count and "HardLimit", the gap path passes the average and
     * standard deviation; they only appear in the debug line. Because the threshold test is >=,
     * the punishment runs on every violation once the count reaches the maximum.
     */
    private void handleViolation(Player player, BlockPlaceEvent event, Object... debugValues) {
        int vl = alerts.reportViolation(player.getName(), "FastPlaceB");

        if (config.isFastPlaceBCancelEvent()) {
            event.setCancelled(true);
        }

        if (config.isFastPlaceBDebugMode()) {
            Bukkit.getLogger().info("[DuckyAC] (FastPlaceB Debug) "
                    + player.getName()
                    + " VL=" + vl
                    + " DATA=" + Arrays.toString(debugValues));
        }

        if (vl >= config.getMaxFastPlaceBAlerts()) {
            String cmd = config.getFastPlaceBCommand();
            alerts.executePunishment(player.getName(), "FastPlaceB", cmd);
            discordHook.sendPunishmentCommand(player.getName(), cmd);
        }
    }

    private List<Long> getGaps(List<Long> times) {
        List<Long> gaps = new ArrayList<>();
        for (int i = 1; i < times.size(); i++) {
            gaps.add(times.get(i) - times.get(i - 1));
        }
        return gaps;
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Dropping the list on quit stops the map from growing with departed players and keeps a
        // rejoin from inheriting old timestamps.
        placeTimes.remove(event.getPlayer().getUniqueId());
    }
}
