/*
 * Checks block reach (ReachA) and entity reach (ReachB) in two stages. Packet callbacks measure
 * the distance from the player's latest eye position to the target box at once. They store that
 * measurement as evidence in small per-player queues. Later, the matching Bukkit place, break or
 * damage event claims that evidence, judges it against the allowed range and feeds a per-check
 * buffer. Once the buffer reaches a threshold, the engine reports a violation and may cancel the
 * event or punish. If no packet evidence matches a damage event, ReachB can measure from server
 * positions instead. Quitting, teleporting or changing world clears a player's queues.
 */
package pl.elrador.duckyanticheat.checks.combat;

import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.LongAdder;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.util.BoundingBox;

import pl.elrador.duckyanticheat.Main;
import pl.elrador.duckyanticheat.data.EntityFrame;
import pl.elrador.duckyanticheat.data.MovementFrame;
import pl.elrador.duckyanticheat.data.PlayerData;
import pl.elrador.duckyanticheat.engine.Aabb;
import pl.elrador.duckyanticheat.engine.ReachMath;
import pl.elrador.duckyanticheat.engine.Vec3;
import pl.elrador.duckyanticheat.packet.BlockInteractUpdate;
import pl.elrador.duckyanticheat.packet.EntityInteractUpdate;
import pl.elrador.duckyanticheat.utils.DiscordHook;
import pl.elrador.duckyanticheat.utils.PermissionBypass;
import pl.elrador.duckyanticheat.utils.ViolationAlerts;
import pl.elrador.duckyanticheat.utils.managers.ConfigManager;

/** Block reach (ReachA) and entity reach (ReachB) from packet evidence, with an optional Bukkit fallback for ReachB. */
public final class ReachEngine implements Listener {
    /**
     * Evidence older than 0.75 s when a Bukkit event looks for it is discarded. The cutoff comes
     * from System.nanoTime(), so the packet receive times must use the same clock.
     */
    private static final long CONFIRM_NANOS = 750_000_000L;
    private final Main plugin;
    private final ViolationAlerts alerts;
    private final DiscordHook discord;
    private final ConfigManager config;
    /**
     * Per-player evidence queues, oldest first. addBounded caps each at 32 entries, and clear
     * drops them.
     */
    private final ConcurrentHashMap<UUID, ConcurrentLinkedDeque<BlockEvidence>> blocks = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<UUID, ConcurrentLinkedDeque<EntityEvidence>> entities = new ConcurrentHashMap<>();
    /**
     * Cumulative pipeline counters. Only logDiagnostics reads them, and nothing resets them.
     */
    private final LongAdder attackPackets = new LongAdder(), missingMovement = new LongAdder(), missingHistory = new LongAdder();
    private final LongAdder createdEvidence = new LongAdder(), damageEvents = new LongAdder(), matchedEvidence = new LongAdder();
    private final LongAdder paperFallbacks = new LongAdder(), bypassed = new LongAdder(), suspiciousHits = new LongAdder(), reports = new LongAdder();

    public ReachEngine(Main plugin, ViolationAlerts alerts, DiscordHook discord, ConfigManager config) {
        this.plugin = plugin; this.alerts = alerts; this.discord = discord; this.config = config;
        // Fields are assigned before these registrations because the callbacks read config and
        // plugin.
        plugin.getPacketProcessor().registerBlockInteract(this::onBlockPacket);
        plugin.getPacketProcessor().registerEntityInteract(this::onEntityPacket);
        Bukkit.getPluginManager().registerEvents(this, plugin);
        // Logs diagnostics every 200 ticks, starting after 200 ticks (10 s at 20 TPS).
        Bukkit.getScheduler().runTaskTimer(plugin, this::logDiagnostics, 200L, 200L);
    }

    private void onBlockPacket(PlayerData data, BlockInteractUpdate update) {
        // Aborted digs never reach a break event, so they create no evidence. Evidence is stored
        // even when within range, because the verdict is made only when a Bukkit event confirms
        // the action.
        if (!config.isReachAEnabled() || update.type() == BlockInteractUpdate.Type.DIG_ABORT) return;
        MovementFrame movement = latest(data.movementSnapshot());
        if (movement == null) return;
        // Worked example: a base of 4.5 and a tolerance of 0.3 give 4.8.
        double allowed = config.getReachABaseRange() + config.getReachATolerance();
        // The target block is the unit cube from (x,y,z) to (x+1,y+1,z+1).
        double distance = ReachMath.distance(eye(movement, data), new Aabb(update.x(), update.y(), update.z(),
            update.x()+1, update.y()+1, update.z()+1));
        addBounded(blocks, update.player().getUniqueId(), new BlockEvidence(update.type(), update.x(), update.y(), update.z(),
            distance, allowed, update.receivedNanos()));
    }

    private void onEntityPacket(PlayerData data, EntityInteractUpdate update) {
        if (!config.isReachBEnabled() || !"ATTACK".equals(update.action())) return;
        attackPackets.increment();
        MovementFrame movement = latest(data.movementSnapshot());
        if (movement == null) { missingMovement.increment(); return; }
        // Rewind window in ms: half the ping plus jitter, capped by max-rewind. With the defaults,
        // a ping of 120 gives 60+50=110 ms, and a ping of 400 gives 250, which is capped to 200.
        int rewind = Math.min(plugin.getConfig().getInt("reach-b.max-rewind-millis", 200),
            data.environment().ping()/2 + plugin.getConfig().getInt("reach-b.jitter-millis", 50));
        long oldest = update.receivedNanos() - rewind * 1_000_000L;
        List<EntityFrame> history = data.entityHistory(update.entityId());
        if (history.isEmpty()) { missingHistory.increment(); return; }
        // Frames are kept only if they match the newest frame's UUID, the attacker's current world
        // and the time window [oldest, received]. This way a reused entity id or a world change
        // can't contribute old boxes.
        UUID targetUuid = history.getLast().uuid();
        List<Aabb> candidates = history.stream().filter(frame -> frame.capturedNanos() >= oldest && frame.capturedNanos() <= update.receivedNanos())
            .filter(frame -> frame.world().equals(data.environment().world()))
            .filter(frame -> frame.uuid().equals(targetUuid)).map(EntityFrame::box).toList();
        if (candidates.isEmpty()) { missingHistory.increment(); return; }
        double allowed = config.getReachBBaseRange() + config.getReachBTolerance();
        double distance = ReachMath.distance(eye(movement, data), candidates);
        addBounded(entities, update.player().getUniqueId(), new EntityEvidence(update.entityId(), targetUuid, distance, allowed,
            update.receivedNanos(), Source.PACKET_REWIND));
        // Counted only when evidence was actually queued. The early returns above feed
        // missingMovement or missingHistory instead.
        createdEvidence.increment();
    }

    /**
     * The placed-against block is used because its coordinates are the ones a PLACE packet
     * carries. HIGHEST with ignoreCancelled means the check runs last and skips actions that were
     * already cancelled.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        Block block = event.getBlockAgainst();
        BlockEvidence evidence = takeBlock(event.getPlayer(), block.getX(), block.getY(), block.getZ(), true);
        if (evidence != null) confirmReachA(event.getPlayer(), evidence, () -> event.setCancelled(true));
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        Block block = event.getBlock();
        BlockEvidence evidence = takeBlock(event.getPlayer(), block.getX(), block.getY(), block.getZ(), false);
        if (evidence != null) confirmReachA(event.getPlayer(), evidence, () -> event.setCancelled(true));
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onDamage(EntityDamageByEntityEvent event) {
        if (!(event.getDamager() instanceof Player player) || !(event.getEntity() instanceof LivingEntity victim)) return;
        damageEvents.increment();
        // Packet evidence is claimed first, so it is consumed even when the player later turns out
        // to be bypassed.
        EntityEvidence packet = takeEntity(player, victim.getEntityId(), victim.getUniqueId());
        EntityEvidence evidence;
        if (packet != null) { evidence = packet; matchedEvidence.increment(); }
        else {
            // The fallback is on by default. Without it, an unmatched hit is not judged at all.
            if (!plugin.getConfig().getBoolean("reach-b.paper-fallback-enabled", true)) return;
            evidence = paperEvidence(player, victim); paperFallbacks.increment();
        }
        if (bypass(player, "reach-b") || !config.isCheckTpsAllowed("reach-b")) { bypassed.increment(); return; }
        boolean violation = evidence.distance > evidence.allowed;
        // A violating hit adds 1. A clean hit subtracts the decay (default 0.25), never going
        // below 0. From 0, four violating hits in a row reach the default threshold of 4.
        double buffer = plugin.getPlayerDataManager().get(player).updateBuffer("ReachB", current -> violation ?
            current + 1 : Math.max(0, current - plugin.getConfig().getDouble("reach-b.buffer-decay", 0.25)));
        if (violation) suspiciousHits.increment();
        if (config.isReachBDebugMode()) plugin.getLogger().info("ReachB sample: player=" + player.getName()
            + " distance=" + String.format("%.3f", evidence.distance) + " allowed=" + String.format("%.3f", evidence.allowed)
            + " buffer=" + String.format("%.2f", buffer) + " source=" + evidence.source);
        if (!violation || buffer < plugin.getConfig().getDouble("reach-b.buffer-threshold", 4)) return;
        // After a flag the buffer drops by 1, for example from 4 to 3. Each further violating hit
        // then brings it back to the threshold and flags again, while clean hits let it decay.
        plugin.getPlayerDataManager().get(player).updateBuffer("ReachB", current -> Math.max(0, current - 1));
        if (config.isReachBCancelEvent()) event.setCancelled(true);
        report(player, "ReachB", evidence.distance, evidence.allowed, true);
    }

    /**
     * Same buffering as ReachB, with a default threshold of 2. The cancel action is passed in as a
     * Runnable so that place and break events share this code.
     */
    private void confirmReachA(Player player, BlockEvidence evidence, Runnable cancel) {
        if (bypass(player, "reach-a") || !config.isCheckTpsAllowed("reach-a")) { return; }
        boolean violation = evidence.distance > evidence.allowed;
        double buffer = plugin.getPlayerDataManager().get(player).updateBuffer("ReachA", current -> violation ?
            current + 1 : Math.max(0, current - plugin.getConfig().getDouble("reach-a.buffer-decay", 0.25)));
        if (!violation || buffer < plugin.getConfig().getDouble("reach-a.buffer-threshold", 2)) return;
        plugin.getPlayerDataManager().get(player).updateBuffer("ReachA", current -> Math.max(0, current - 1));
        if (config.isReachACancelEvent()) cancel.run();
        report(player, "ReachA", evidence.distance, evidence.allowed, false);
    }

    private void report(Player player, String check, double distance, double allowed, boolean reachB) {
        if (reachB) reports.increment();
        // The vl returned by alerts is the player's running count for this check and drives the
        // punishment threshold.
        int vl = alerts.reportViolation(player.getName(), check);
        if ((reachB ? config.isReachBDebugMode() : config.isReachADebugMode())) {
            Bukkit.getLogger().info("[DuckyAC] (" + check + " Packet) " + player.getName() +
                " distance=" + String.format("%.3f", distance) + " allowed=" + String.format("%.3f", allowed) +
                " vl=" + vl);
        }
        // ReachB is alert-only by default, so it never reaches the punishment command unless that
        // setting is false.
        if (reachB && plugin.getConfig().getBoolean("reach-b.alert-only", true)) return;
        int maximum = reachB ? config.getMaxReachBAlerts() : config.getMaxReachAAlerts();
        // Punishes once vl reaches the configured maximum. Violations are then cleared, so the
        // count starts again from zero.
        if (vl < maximum) return;
        String command = reachB ? config.getReachBCommand() : config.getReachACommand();
        alerts.executePunishment(player.getName(), check, command);
        discord.sendPunishmentCommand(player.getName(), command);
        alerts.clearPlayerViolations(player.getName());
    }

    /**
     * Besides the permission, creative or spectator mode, flying, gliding and riding a vehicle all
     * skip the checks.
     */
    private boolean bypass(Player player, String permission) {
        GameMode mode = player.getGameMode(); return PermissionBypass.hasBypass(Objects.requireNonNull(player), permission)
            || mode == GameMode.CREATIVE || mode == GameMode.SPECTATOR || player.isFlying() || player.isGliding() || player.isInsideVehicle();
    }

    /**
     * Walks the queue oldest first and drops stale entries along the way; concurrent deque
     * iterators allow removal during the walk. Placing needs PLACE evidence, while breaking
     * accepts DIG_START or DIG_STOP at the same coordinates. The oldest match is returned. remove
     * returns false if another thread already took the entry, so each piece of evidence is claimed
     * at most once.
     */
    private BlockEvidence takeBlock(Player player, int x, int y, int z, boolean place) {
        ConcurrentLinkedDeque<BlockEvidence> queue = blocks.get(player.getUniqueId()); if (queue == null) return null;
        long cutoff = System.nanoTime() - CONFIRM_NANOS;
        for (BlockEvidence value : queue) {
            if (value.time < cutoff) { queue.remove(value); continue; }
            boolean correctType = place ? value.type == BlockInteractUpdate.Type.PLACE
                : value.type == BlockInteractUpdate.Type.DIG_START || value.type == BlockInteractUpdate.Type.DIG_STOP;
            if (correctType && value.x == x && value.y == y && value.z == z && queue.remove(value)) return value;
        }
        return null;
    }

    /**
     * Works like takeBlock, but both the entity id and the UUID must match, so evidence recorded
     * for a reused id is not claimed.
     */
    private EntityEvidence takeEntity(Player player, int entityId, UUID entityUuid) {
        ConcurrentLinkedDeque<EntityEvidence> queue = entities.get(player.getUniqueId()); if (queue == null) return null;
        long cutoff = System.nanoTime() - CONFIRM_NANOS;
        for (EntityEvidence value : queue) {
            if (value.time < cutoff) { queue.remove(value); continue; }
            if (value.entityId == entityId && value.entityUuid.equals(entityUuid) && queue.remove(value)) return value;
        }
        return null;
    }

    @EventHandler public void onQuit(PlayerQuitEvent event) { clear(event.getPlayer()); }
    @EventHandler public void onTeleport(PlayerTeleportEvent event) { clear(event.getPlayer()); }
    @EventHandler public void onWorldChange(PlayerChangedWorldEvent event) { clear(event.getPlayer()); }
    /**
     * Drops all pending evidence, so a distance measured before a position jump can't confirm an
     * action after it.
     */
    private void clear(Player player) { UUID id = player.getUniqueId(); blocks.remove(id); entities.remove(id); }

    private void logDiagnostics() {
        // Counters keep growing even while debug is off; only the output is suppressed.
        if (!config.isReachBDebugMode()) return;
        plugin.getLogger().info("ReachB pipeline: attacks=" + attackPackets.sum()
            + " missing-movement=" + missingMovement.sum() + " missing-history=" + missingHistory.sum()
            + " evidence=" + createdEvidence.sum() + " damage-events=" + damageEvents.sum()
            + " matched=" + matchedEvidence.sum() + " paper-fallback=" + paperFallbacks.sum()
            + " bypassed=" + bypassed.sum() + " suspicious=" + suspiciousHits.sum()
            + " reported=" + reports.sum());
    }

    /**
     * Measures from the attacker's current eye to the victim's current bounding box. The extra
     * fallback tolerance (default 0.15) is clamped to at least 0. The current time stamp keeps
     * this evidence fresh.
     */
    private EntityEvidence paperEvidence(Player attacker, LivingEntity victim) {
        Location eye = attacker.getEyeLocation();
        BoundingBox box = victim.getBoundingBox();
        double distance = ReachMath.distance(new Vec3(eye.getX(), eye.getY(), eye.getZ()),
            new Aabb(box.getMinX(), box.getMinY(), box.getMinZ(), box.getMaxX(), box.getMaxY(), box.getMaxZ()));
        double allowed = config.getReachBBaseRange() + config.getReachBTolerance() +
            Math.max(0, plugin.getConfig().getDouble("reach-b.paper-fallback-tolerance", 0.15));
        return new EntityEvidence(victim.getEntityId(), victim.getUniqueId(), distance, allowed,
            System.nanoTime(), Source.PAPER_FALLBACK);
    }

    /**
     * Returns null for an empty snapshot, which the packet callbacks treat as missing movement.
     */
    private static MovementFrame latest(List<MovementFrame> frames) { return frames.isEmpty() ? null : frames.get(frames.size()-1); }
    private static Vec3 eye(MovementFrame movement, PlayerData data) {
        // Eye height is clamped to [0.35, 1.8]: 1.62 stays, 0.2 becomes 0.35, and 2.0 becomes 1.8.
        double height = Math.max(0.35, Math.min(1.8, data.environment().eyeHeight()));
        return new Vec3(movement.x(), movement.y()+height, movement.z());
    }
    /**
     * Creates the player's queue on first use, then trims from the front. The 33rd entry evicts
     * the oldest one, so at most 32 remain.
     */
    private static <T> void addBounded(ConcurrentHashMap<UUID, ConcurrentLinkedDeque<T>> map, UUID id, T value) {
        ConcurrentLinkedDeque<T> queue = map.computeIfAbsent(id, ignored -> new ConcurrentLinkedDeque<>());
        queue.addLast(value); while (queue.size() > 32) queue.pollFirst();
    }

    /**
     * Shown in debug samples to tell rewound packet evidence apart from server-side fallback
     * measurements.
     */
    private enum Source { PACKET_REWIND, PAPER_FALLBACK }
    /**
     * The time field holds the packet's receive time in nanoseconds and is compared with the
     * confirmation cutoff.
     */
    private record BlockEvidence(BlockInteractUpdate.Type type, int x, int y, int z, double distance,
                                 double allowed, long time) {}
    private record EntityEvidence(int entityId, UUID entityUuid, double distance, double allowed, long time, Source source) {}
}
