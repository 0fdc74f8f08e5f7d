/*
 * Typed getters over the plugin's FileConfiguration. Each call reads the value fresh with no
 * caching, so a reloaded config takes effect in the next check. Every getter passes its own
 * default, which Bukkit returns when the key is missing or holds the wrong type, e.g. max-alerts:
 * "ten" yields 10. reload must follow plugin.reloadConfig, because that call replaces the object
 * held in config.
 */
package pl.elrador.duckyanticheat.utils.managers;

import org.bukkit.configuration.file.FileConfiguration;

import pl.elrador.duckyanticheat.Main;
import pl.elrador.duckyanticheat.utils.ServerTps;

/** Typed access to config.yml; each check's keys sit under its API catalogue path. */
public final class ConfigManager {

    private final Main plugin;
    /**
     * Not final, because reload swaps in the object that plugin.getConfig() holds after a reload.
     */
    private FileConfiguration config;

    public ConfigManager(Main plugin) {
        this.plugin = plugin;
        this.config = plugin.getConfig();
    }

    /** Takes the configuration again after the caller has run plugin.reloadConfig(). */
    public void reload() {
        // Without this call after plugin.reloadConfig, the manager keeps reading the old,
        // discarded configuration.
        config = plugin.getConfig();
    }

    // Global
    public int getAlertTimeoutSeconds() { return config.getInt("alert-timeout-seconds", 300); }

    public double getCheckMinTps(String path) {
        // The per-check key wins, then the global min-tps, then 18.0. With path reach-a, no
        // reach-a.min-tps and min-tps: 19.5, the result is 19.5.
        return config.getDouble(path + ".min-tps", config.getDouble("min-tps", 18.0));
    }

    /**
     * Passes the threshold from getCheckMinTps to ServerTps.isAtLeast, so it depends on the
     * sampler started in Main.onEnable.
     */
    public boolean isCheckTpsAllowed(String path) { return ServerTps.isAtLeast(getCheckMinTps(path)); }

    // ReachA (reach-a): block interaction reach
    public boolean isReachAEnabled() { return config.getBoolean("reach-a.enabled", true); }
    /**
     * Every enabled and cancel-event key in this class defaults to true and every debug key to
     * false, so a check whose section is missing stays on.
     */
    public boolean isReachACancelEvent() { return config.getBoolean("reach-a.cancel-event", true); }
    public boolean isReachADebugMode() { return config.getBoolean("reach-a.debug", false); }
    public int getMaxReachAAlerts() { return config.getInt("reach-a.max-alerts", 10); }
    /**
     * Command templates hold %player%, which ViolationAlerts.executePunishment and
     * DiscordHook.sendPunishmentCommand replace with the player name; each default kicks the
     * player with the check's name as the reason.
     */
    public String getReachACommand() { return config.getString("reach-a.command", "kick %player% ReachA"); }
    /**
     * Block reach defaults to 4.5 with 0.3 tolerance, while entity reach below defaults to 3.0
     * with 0.4.
     */
    public double getReachABaseRange() { return config.getDouble("reach-a.base-range", 4.5); }
    public double getReachATolerance() { return config.getDouble("reach-a.tolerance", 0.3); }

    // ReachB (reach-b): entity attack reach
    public boolean isReachBEnabled() { return config.getBoolean("reach-b.enabled", true); }
    public boolean isReachBCancelEvent() { return config.getBoolean("reach-b.cancel-event", true); }
    public boolean isReachBDebugMode() { return config.getBoolean("reach-b.debug", false); }
    public int getMaxReachBAlerts() { return config.getInt("reach-b.max-alerts", 10); }
    public String getReachBCommand() { return config.getString("reach-b.command", "kick %player% ReachB"); }
    public double getReachBBaseRange() { return config.getDouble("reach-b.base-range", 3.0); }
    public double getReachBTolerance() { return config.getDouble("reach-b.tolerance", 0.4); }

    // BadPacketsA (badpackets-a): invalid rotations and abnormal yaw/pitch ratios
    public boolean isBadPacketsAEnabled() { return config.getBoolean("badpackets-a.enabled", true); }
    public boolean isBadPacketsADebugMode() { return config.getBoolean("badpackets-a.debug", false); }
    public int getMaxBadPacketsAAlerts() { return config.getInt("badpackets-a.max-alerts", 10); }
    public String getBadPacketsACommand() { return config.getString("badpackets-a.command", "kick %player% BadPacketsA"); }
    /**
     * Bukkit has no float getter, so these read a double and narrow it to float.
     */
    public float getBadPacketsAMinDelta() { return (float) config.getDouble("badpackets-a.min-delta", 1.0); }
    /**
     * The default ratio bounds are reciprocals of each other: 100 and 1/100 = 0.01.
     */
    public float getBadPacketsAMaxRatio() { return (float) config.getDouble("badpackets-a.max-ratio", 100.0); }
    public float getBadPacketsAMinRatio() { return (float) config.getDouble("badpackets-a.min-ratio", 0.01); }

    // FastPlaceB (fastplace-b): too many or robotically steady placements
    public boolean isFastPlaceBEnabled() { return config.getBoolean("fastplace-b.enabled", true); }
    public boolean isFastPlaceBCancelEvent() { return config.getBoolean("fastplace-b.cancel-event", true); }
    public boolean isFastPlaceBDebugMode() { return config.getBoolean("fastplace-b.debug", false); }
    public int getMaxFastPlaceBAlerts() { return config.getInt("fastplace-b.max-alerts", 10); }
    public String getFastPlaceBCommand() { return config.getString("fastplace-b.command", "kick %player% FastPlaceB"); }
    /**
     * 12 placements per second correspond to an average gap of about 83 ms (1000 / 12), which is
     * above the 50 ms min-avg-gap.
     */
    public int getFastPlaceBMaxPerSecond() { return config.getInt("fastplace-b.max-per-second", 12); }
    public int getFastPlaceBMinSamples() { return config.getInt("fastplace-b.min-samples", 6); }
    public double getFastPlaceBMinAvgGap() { return config.getDouble("fastplace-b.min-avg-gap", 50.0); }
    public double getFastPlaceBMinStdDev() { return config.getDouble("fastplace-b.min-std-dev", 10.0); }
    public double getFastPlaceBSuspiciousAvgCap() { return config.getDouble("fastplace-b.suspicious-avg-cap", 180.0); }

    // AutoTrapB (auto-trap-b): trap patterns round another player and inconsistent placement packets
    public boolean isAutoTrapBEnabled() { return config.getBoolean("auto-trap-b.enabled", true); }
    public boolean isAutoTrapBCancelEvent() { return config.getBoolean("auto-trap-b.cancel-event", true); }
    public boolean isAutoTrapBDebugMode() { return config.getBoolean("auto-trap-b.debug", false); }
    public int getMaxAutoTrapBAlerts() { return config.getInt("auto-trap-b.max-alerts", 10); }
    public String getAutoTrapBCommand() { return config.getString("auto-trap-b.command", "kick %player% AutoTrapB"); }
    public boolean isAutoTrapBIgnoreCreativeTargets() { return config.getBoolean("auto-trap-b.ignore-creative-targets", true); }
    public boolean isAutoTrapBCheckEventItem() { return config.getBoolean("auto-trap-b.check-event-item", true); }
    public double getAutoTrapBMaxTargetDistance() { return config.getDouble("auto-trap-b.max-target-distance", 4.0); }
    public int getAutoTrapBPatternHorizontalRadius() { return config.getInt("auto-trap-b.pattern-horizontal-radius", 1); }
    public int getAutoTrapBPatternVerticalUp() { return config.getInt("auto-trap-b.pattern-vertical-up", 2); }
    public int getAutoTrapBPatternVerticalDown() { return config.getInt("auto-trap-b.pattern-vertical-down", 1); }
    public int getAutoTrapBMinBlocks() { return config.getInt("auto-trap-b.min-blocks", 5); }
    public int getAutoTrapBMinSides() { return config.getInt("auto-trap-b.min-sides", 4); }
    public int getAutoTrapBMinVerticalBlocks() { return config.getInt("auto-trap-b.min-vertical-blocks", 1); }
    public int getAutoTrapBMinInsideWebs() { return config.getInt("auto-trap-b.min-inside-webs", 1); }
    public long getAutoTrapBMaxTime() { return config.getLong("auto-trap-b.max-time", 2000L); }
    /**
     * 100 ms is two server ticks at 20 TPS.
     */
    public long getAutoTrapBMinAverageGapMillis() { return config.getLong("auto-trap-b.min-average-gap-millis", 100L); }
    public double getAutoTrapBMinTotalRotationDelta() { return config.getDouble("auto-trap-b.min-total-rotation-delta", 15.0); }
    public double getAutoTrapBMaxAngle() { return config.getDouble("auto-trap-b.max-angle", 60.0); }
    /**
     * With the defaults, pattern-score 6 plus fast-window-score 4 equals score-alert-threshold 10,
     * while low-gap 2, low-rotation 3 and bad-angle 2 together make only 7.
     */
    public int getAutoTrapBPatternScore() { return config.getInt("auto-trap-b.pattern-score", 6); }
    public int getAutoTrapBFastWindowScore() { return config.getInt("auto-trap-b.fast-window-score", 4); }
    public int getAutoTrapBLowGapScore() { return config.getInt("auto-trap-b.low-gap-score", 2); }
    public int getAutoTrapBLowRotationScore() { return config.getInt("auto-trap-b.low-rotation-score", 3); }
    public int getAutoTrapBBadAngleScore() { return config.getInt("auto-trap-b.bad-angle-score", 2); }
    public int getAutoTrapBScoreAlertThreshold() { return config.getInt("auto-trap-b.score-alert-threshold", 10); }
    /**
     * 300 ms is six ticks at 20 TPS, and the 50 ms hotbar-spoof window below is one tick.
     */
    public long getAutoTrapBPacketMatchWindowMs() { return config.getLong("auto-trap-b.packet-match-window-ms", 300L); }
    public double getAutoTrapBCursorEpsilon() { return config.getDouble("auto-trap-b.cursor-epsilon", 0.01); }
    public long getAutoTrapBHotbarSpoofWindowMs() { return config.getLong("auto-trap-b.hotbar-spoof-window-ms", 50L); }
    /**
     * With the defaults, missing-packet-score 4 plus hand-mismatch-score 2 reaches
     * spoof-alert-threshold 6, and so does packet-position-mismatch 4 plus hotbar-spoof 2.
     */
    public int getAutoTrapBMissingPacketScore() { return config.getInt("auto-trap-b.missing-packet-score", 4); }
    public int getAutoTrapBHandMismatchScore() { return config.getInt("auto-trap-b.hand-mismatch-score", 2); }
    public int getAutoTrapBPacketPositionMismatchScore() { return config.getInt("auto-trap-b.packet-position-mismatch-score", 4); }
    public int getAutoTrapBCursorOutOfRangeScore() { return config.getInt("auto-trap-b.cursor-out-of-range-score", 4); }
    public int getAutoTrapBPacketItemMismatchScore() { return config.getInt("auto-trap-b.packet-item-mismatch-score", 3); }
    public int getAutoTrapBInvalidItemScore() { return config.getInt("auto-trap-b.invalid-item-score", 3); }
    public int getAutoTrapBHotbarSpoofScore() { return config.getInt("auto-trap-b.hotbar-spoof-score", 2); }
    public int getAutoTrapBSpoofAlertThreshold() { return config.getInt("auto-trap-b.spoof-alert-threshold", 6); }
    public int getAutoTrapBMinSpoofNearbyBlocks() { return config.getInt("auto-trap-b.min-spoof-nearby-blocks", 3); }
    public long getAutoTrapBDebugThrottleMs() { return config.getLong("auto-trap-b.debug-throttle-ms", 1000L); }

    // FastBreakA (fast-break-a): breaking faster than the block's break speed allows
    public boolean isFastBreakAEnabled() { return config.getBoolean("fast-break-a.enabled", true); }
    public boolean isFastBreakACancelEvent() { return config.getBoolean("fast-break-a.cancel-event", true); }
    public boolean isFastBreakADebugMode() { return config.getBoolean("fast-break-a.debug", false); }
    public int getMaxFastBreakAAlerts() { return config.getInt("fast-break-a.max-alerts", 10); }
    public String getFastBreakACommand() { return config.getString("fast-break-a.command", "kick %player% FastBreakA"); }
    /**
     * The tick and millisecond tolerances agree at 20 TPS: 3 ticks of 50 ms each is 150 ms.
     */
    public int getFastBreakAMinCheckTicks() { return config.getInt("fast-break-a.min-check-ticks", 5); }
    public int getFastBreakATickTolerance() { return config.getInt("fast-break-a.tick-tolerance", 3); }
    public long getFastBreakAMillisTolerance() { return config.getLong("fast-break-a.millis-tolerance", 150L); }
    /**
     * 60000 ms is one minute.
     */
    public long getFastBreakAStartExpireMillis() { return config.getLong("fast-break-a.start-expire-millis", 60000L); }

    // FastEatA (fast-eat-a): eating faster than vanilla (32 ticks)
    public boolean isFastEatAEnabled() { return config.getBoolean("fast-eat-a.enabled", true); }
    public boolean isFastEatADebugMode() { return config.getBoolean("fast-eat-a.debug", false); }
    public int getMaxFastEatAAlerts() { return config.getInt("fast-eat-a.max-alerts", 10); }
    public String getFastEatACommand() { return config.getString("fast-eat-a.command", "kick %player% FastEatA"); }
    /**
     * At 50 ms per tick, vanilla's 32 ticks take 1600 ms; the defaults of 30 ticks (1500 ms) and
     * 1400 ms both sit below that.
     */
    public int getFastEatAMinTicks() { return config.getInt("fast-eat-a.min-ticks", 30); }
    public long getFastEatAMinMillis() { return config.getLong("fast-eat-a.min-millis", 1400L); }
    public int getFastEatAAlertVl() { return config.getInt("fast-eat-a.alert-vl", 1); }
    public int getFastEatAVlDecaySeconds() { return config.getInt("fast-eat-a.vl-decay-seconds", 30); }

    // NoSlowDown A-H (no-slowdown): settings shared by every variant
    public double getNoSlowSpeedTolerance() { return config.getDouble("no-slowdown.speed-tolerance", 0.03); }
    public double getNoSlowBufferIncrease() { return config.getDouble("no-slowdown.buffer-increase", 1.0); }
    /**
     * buffer-decay 0.25 is a quarter of buffer-increase 1.0, and buffer-threshold 5.0 equals five
     * increases.
     */
    public double getNoSlowBufferDecay() { return config.getDouble("no-slowdown.buffer-decay", 0.25); }
    public double getNoSlowBufferThreshold() { return config.getDouble("no-slowdown.buffer-threshold", 5.0); }
    /**
     * 150 ms is three ticks at 20 TPS.
     */
    public long getNoSlowEnvironmentMaxAgeMs() { return config.getLong("no-slowdown.environment-max-age-ms", 150L); }
    /**
     * 2000 ms and 1500 ms are 40 and 30 ticks at 20 TPS.
     */
    public long getNoSlowTeleportGraceMs() { return config.getLong("no-slowdown.teleport-grace-ms", 2000L); }
    public long getNoSlowVelocityGraceMs() { return config.getLong("no-slowdown.velocity-grace-ms", 1500L); }
}
