/*
 * Runs the lettered NoSlowDown variants from a single movement listener. It skips stale
 * environments, teleport or velocity grace windows, flying, gliding, vehicles and large per-packet
 * jumps, then lets NoSlowMath pick a variant from the item use and sneaking state. The horizontal
 * distance between the last two frames is compared with an allowed speed plus a tolerance. The
 * allowed speed is built from a per-variant base, the movement attribute, and the speed, slowness
 * and soul-speed levels. Overspeed grows a per-variant buffer and legal movement drains it.
 * Variant G adds sneak, ground and surface gating, and its pipeline counters are logged
 * periodically when its debug flag is set.
 */
package pl.elrador.duckyanticheat.checks.movement;

import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.LongAdder;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;

import pl.elrador.duckyanticheat.Main;
import pl.elrador.duckyanticheat.data.EnvironmentSnapshot;
import pl.elrador.duckyanticheat.data.MovementFrame;
import pl.elrador.duckyanticheat.data.PlayerData;
import pl.elrador.duckyanticheat.engine.NoSlowMath;
import pl.elrador.duckyanticheat.packet.MovementUpdate;
import pl.elrador.duckyanticheat.utils.DiscordHook;
import pl.elrador.duckyanticheat.utils.PermissionBypass;
import pl.elrador.duckyanticheat.utils.ViolationAlerts;
import pl.elrador.duckyanticheat.utils.managers.ConfigManager;

public final class NoSlowEngine {
    /**
     * Block-below names on which variant G samples are discarded.
     */
    private static final Set<String> ICE = Set.of("ICE", "PACKED_ICE", "BLUE_ICE", "FROSTED_ICE");

    private final Main plugin;
    private final ViolationAlerts alerts;
    private final DiscordHook discord;
    private final ConfigManager config;

    /**
     * Cumulative variant G pipeline counters, never reset here, written per packet and read by the
     * diagnostics timer.
     */
    private final LongAdder gSamples = new LongAdder(), gGraceSkipped = new LongAdder(),
            gAirSkipped = new LongAdder(), gSurfaceSkipped = new LongAdder(),
            gSuspicious = new LongAdder(), gReports = new LongAdder(),
            gMovement = new LongAdder(), gNotSneaking = new LongAdder(),
            gStaleEnvironment = new LongAdder(), gTpsSkipped = new LongAdder(),
            gBypassed = new LongAdder(), gLegal = new LongAdder();

    public NoSlowEngine(Main plugin, ViolationAlerts alerts, DiscordHook discord, ConfigManager config) {
        this.plugin = plugin;
        this.alerts = alerts;
        this.discord = discord;
        this.config = config;
        plugin.getPacketProcessor().registerMovement(this::handleMovement);
        // The first diagnostics log runs after 200 ticks and then every 200 ticks.
        Bukkit.getScheduler().runTaskTimer(plugin, this::logGDiagnostics, 200L, 200L);
    }

    private void handleMovement(PlayerData data, MovementUpdate update) {
        Player player = update.player();
        if (!update.frame().positionChanged()) return;

        List<MovementFrame> frames = data.movementSnapshot();
        if (frames.size() < 2) return;
        MovementFrame current = frames.get(frames.size() - 1);
        MovementFrame previous = frames.get(frames.size() - 2);
        EnvironmentSnapshot environment = data.environment();
        long now = current.receivedNanos();
        // The sneaking tally is taken before the staleness check, so movement plus not-sneaking
        // counts every position change with at least two frames.
        if (!data.sneaking()) gNotSneaking.increment();
        else gMovement.increment();
        if (now - environment.capturedNanos() > config.getNoSlowEnvironmentMaxAgeMs() * 1_000_000L) {
            if (data.sneaking()) gStaleEnvironment.increment();
            return;
        }
        if (now - data.teleportNanos() < config.getNoSlowTeleportGraceMs() * 1_000_000L) return;
        if (now - data.velocityNanos() < config.getNoSlowVelocityGraceMs() * 1_000_000L) return;
        if (environment.flying() || environment.gliding() || environment.inVehicle()) return;

        double horizontal = Math.hypot(current.x() - previous.x(), current.z() - previous.z());
        // A horizontal step above 1.0 or a vertical step above 0.6 in one packet is skipped
        // without touching any buffer.
        if (horizontal > 1.0 || Math.abs(current.y() - previous.y()) > 0.6) return;

        String variant = classify(data, environment, now);
        // A null variant means no slowdown case applies to this movement.
        if (variant == null || !enabled(variant)) return;
        if (!config.isCheckTpsAllowed(path(variant))) {
            if (variant.equals("G")) gTpsSkipped.increment();
            return;
        }
        if (PermissionBypass.hasBypass(player, "noslowdown-" + variant.toLowerCase())
                || player.hasPermission("duckyac.bypass.noslowdown.*")) {
            if (variant.equals("G")) gBypassed.increment();
            return;
        }
        if (variant.equals("G")) {
            long minimumSneakNanos = plugin.getConfig().getLong("no-slowdown-g.min-sneak-ms", 300L) * 1_000_000L;
            // A sneak start of 0 means none was recorded. Sneaking must last at least min-sneak-ms
            // (300 by default) before G samples count.
            if (data.sneakStartNanos() == 0L || now - data.sneakStartNanos() < minimumSneakNanos) {
                gGraceSkipped.increment();
                return;
            }
            if (!current.clientOnGround()) { gAirSkipped.increment(); return; }
            // Ice surfaces and vertical steps above 0.05 are excluded for G.
            if (ICE.contains(environment.blockBelow()) || Math.abs(current.y() - previous.y()) > 0.05) {
                gSurfaceSkipped.increment();
                return;
            }
            gSamples.increment();
        }

        double base = baseSpeed(variant);
        double allowed = NoSlowMath.allowedSpeed(base, environment.movementSpeed(), environment.speedAmplifier(),
                environment.slownessAmplifier(), environment.soulSpeedLevel(), variant.equals("F"));
        String key = "NoSlowDown" + variant;
        double tolerance = variant.equals("G") ? plugin.getConfig().getDouble("no-slowdown-g.tolerance", 0.02)
                : config.getNoSlowSpeedTolerance();
        double change;
        if (horizontal > allowed + tolerance) {
            if (variant.equals("G")) gSuspicious.increment();
            // For variants other than G, the increase scales with the overspeed ratio, capped at
            // double. For example, with 0.1 allowed, 0.15 moved gives 1.5 times the increase, and
            // 0.3 moved is capped at 2 times. The 0.01 floor keeps the divisor above zero.
            change = variant.equals("G") ? config.getNoSlowBufferIncrease()
                    : config.getNoSlowBufferIncrease() * Math.min(2.0, horizontal / Math.max(0.01, allowed));
        }
        else {
            if (variant.equals("G")) gLegal.increment();
            change = -config.getNoSlowBufferDecay();
        }
        double buffer = data.updateBuffer(key, old -> Math.max(0.0, old + change));
        if (variant.equals("G") && debug("G"))
            plugin.getLogger().info("NoSlowDownG sample: player=" + player.getName()
                    + " sneaking=" + data.sneaking()
                    + " speed=" + String.format("%.4f", horizontal)
                    + " allowed=" + String.format("%.4f", allowed + tolerance)
                    + " buffer=" + String.format("%.2f", buffer)
                    + " onGround=" + current.clientOnGround()
                    + " block=" + environment.blockBelow());
        if (buffer < config.getNoSlowBufferThreshold()) return;
        // Only 1.0 is removed after a report. With an increase of 1.0 and a threshold of 3.0, a
        // buffer of 3.0 drops to 2.0, so the next overspeed sample reports again.
        data.updateBuffer(key, old -> Math.max(0.0, old - 1.0));
        report(player.getName(), variant, horizontal, allowed + tolerance);
    }

    private String classify(PlayerData data, EnvironmentSnapshot env, long now) {
        // The held item comes from the off hand or main hand, depending on which hand the use
        // state records.
        String item = data.useState().offHand() ? env.offHand() : env.mainHand();
        boolean edible;
        // Names that are not Material constants are treated as not edible.
        try { edible = Material.valueOf(item).isEdible(); } catch (IllegalArgumentException ignored) { edible = false; }
        // Use duration is passed in nanoseconds, measured from the use start to this packet.
        return NoSlowMath.classify(env.blockBelow(), data.sneaking(), data.useState().active(),
                now - data.useState().startedNanos(), item, edible);
    }

    private void report(String player, String variant, double speed, double allowed) {
        String id = "NoSlowDown" + variant;
        int vl = alerts.reportViolation(player, id);
        if (variant.equals("G")) gReports.increment();
        if (debug(variant))
            plugin.getLogger().info("[DuckyAC] " + id + " speed=" + speed + " allowed=" + allowed + " VL=" + vl);
        // Once the violation level reaches max-alerts (default 10), the command runs on every
        // later report for that variant.
        if (vl < maxAlerts(variant)) return;
        String command = command(variant);
        alerts.executePunishment(player, id, command);
        discord.sendPunishmentCommand(player, command);
    }

    private String path(String v) { return "no-slowdown-" + v.toLowerCase(); }
    private boolean enabled(String v) { return plugin.getConfig().getBoolean(path(v) + ".enabled", true); }
    private boolean debug(String v) { return plugin.getConfig().getBoolean(path(v) + ".debug", false); }
    private double baseSpeed(String v) {
        // A uses the eating limit, B the bow limit, and every other variant max-speed, all
        // defaulting to 0.2.
        String key = v.equals("A") ? "max-eating-speed" : v.equals("B") ? "max-bow-speed" : "max-speed";
        return plugin.getConfig().getDouble(path(v) + "." + key, 0.2);
    }
    private int maxAlerts(String v) { return plugin.getConfig().getInt(path(v) + ".max-alerts", 10); }
    private String command(String v) {
        return plugin.getConfig().getString(path(v) + ".command", "kick %player% NoSlowDown" + v);
    }

    private void logGDiagnostics() {
        // The counters keep accumulating while debug is off. Only the logging is skipped.
        if (!debug("G")) return;
        plugin.getLogger().info("NoSlowDownG pipeline: movement=" + gMovement.sum()
                + " not-sneaking=" + gNotSneaking.sum()
                + " stale-env=" + gStaleEnvironment.sum()
                + " samples=" + gSamples.sum()
                + " grace=" + gGraceSkipped.sum()
                + " airborne=" + gAirSkipped.sum()
                + " ice=" + gSurfaceSkipped.sum()
                + " tps=" + gTpsSkipped.sum()
                + " bypass=" + gBypassed.sum()
                + " legal=" + gLegal.sum()
                + " suspicious=" + gSuspicious.sum()
                + " reported=" + gReports.sum());
    }
}
