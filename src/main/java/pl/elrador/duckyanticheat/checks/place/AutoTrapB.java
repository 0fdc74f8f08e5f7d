/*
 * Detects one player quickly walling in or webbing another nearby player, and checks each Bukkit
 * placement against the raw placement packet captured just before it. Packet callbacks store
 * hotbar slot changes in a per-player session and queue incoming placement packets. onBlockPlace
 * then takes the best-matching queued packet and adds a record to the placer's window, which is
 * tied to the nearest target. It recomputes pattern statistics over that window and scores the
 * placement on two tallies, pattern and spoof. A violation reports, may cancel the event, punishes
 * once the violation limit is reached, and discards the window. A one-tick timer drives a tick
 * counter and prunes stale data, and concurrent maps hold the state shared between packet
 * callbacks and Bukkit handlers.
 */
package pl.elrador.duckyanticheat.checks.place;

import com.github.retrooper.packetevents.event.PacketListenerAbstract;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.protocol.player.InteractionHand;
import com.github.retrooper.packetevents.protocol.world.BlockFace;
import com.github.retrooper.packetevents.util.Vector3f;
import com.github.retrooper.packetevents.util.Vector3i;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientHeldItemChange;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerBlockPlacement;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;
import org.jetbrains.annotations.NotNull;

import pl.elrador.duckyanticheat.Main;
import pl.elrador.duckyanticheat.utils.DiscordHook;
import pl.elrador.duckyanticheat.utils.PermissionBypass;
import pl.elrador.duckyanticheat.utils.ViolationAlerts;
import pl.elrador.duckyanticheat.utils.managers.ConfigManager;

/**
 * B-variant AutoTrap/autoweb detector.
 * <p>
 * Core idea:
 * keep short-lived player-specific placement windows around nearby targets,
 * inspect how quickly blocks are placed around them, and correlate that with
 * PacketEvents placement packets to catch packet spoofing.
 */
public class AutoTrapB extends PacketListenerAbstract implements Listener {

    /**
     * Key used for violation counting and punishment, and the label printed in debug lines.
     */
    private static final String CHECK_NAME = "AutoTrapB";
    /**
     * Hard age limit for queued packets, applied on top of the configurable match window.
     */
    private static final long MAX_PACKET_QUEUE_AGE_MS = 3_000L;
    /**
     * Queue cap per player; once exceeded, the oldest packets are dropped first.
     */
    private static final int MAX_PACKET_QUEUE_SIZE = 30;

    private final Main plugin;
    private final ViolationAlerts violationAlerts;
    private final DiscordHook discordHook;
    private final ConfigManager config;

    /**
     * Advanced once per server tick by the scheduled task and stamped onto packets, records and
     * sessions.
     */
    private final AtomicLong currentTick = new AtomicLong();

    /**
     * One window per placer, bound to a single target; it is replaced as soon as the nearest
     * target changes.
     */
    private final ConcurrentHashMap<UUID, TrapWindow> activeWindows = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<UUID, PlayerSession> sessions = new ConcurrentHashMap<>();
    /**
     * Placement packets not yet consumed, in arrival order so the oldest sits at the head.
     */
    private final ConcurrentHashMap<UUID, ConcurrentLinkedDeque<PacketPlacement>> pendingPlacementPackets = new ConcurrentHashMap<>();

    /**
     * Time of each player's last debug line, read by maybeDebugLog to throttle output.
     */
    private final ConcurrentHashMap<UUID, Long> lastDebugTime = new ConcurrentHashMap<>();

    public AutoTrapB(Main plugin, ViolationAlerts violationAlerts, DiscordHook discordHook, ConfigManager config) {
        this.plugin = plugin;
        this.violationAlerts = violationAlerts;
        this.discordHook = discordHook;
        this.config = config;

        // Registers only the Bukkit handlers (quit and block place); packet callbacks depend on
        // separate PacketEvents registration.
        Bukkit.getPluginManager().registerEvents(this, plugin);

        // Starts after one tick and repeats every tick, so cleanup runs on ticks 20, 40, 60 and so
        // on, about once a second at full TPS.
        Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            long tick = currentTick.incrementAndGet();
            if (tick % 20 == 0) {
                cleanupOldData();
            }
        }, 1L, 1L);
    }

    @Override
    public void onPacketReceive(@NotNull PacketReceiveEvent event) {
        // Both gates run before type filtering, so while the check is off or TPS-gated no slot
        // changes or packets are recorded.
        if (!config.isAutoTrapBEnabled()) {
            return;
        }

        if (!config.isCheckTpsAllowed("auto-trap-b")) {
            return;
        }

        PacketTypeCommon type = event.getPacketType();
        if (type != PacketType.Play.Client.PLAYER_BLOCK_PLACEMENT && type != PacketType.Play.Client.HELD_ITEM_CHANGE) {
            return;
        }

        // Skips packets whose user does not resolve to a Bukkit Player.
        if (!(event.getPlayer() instanceof Player player)) {
            return;
        }

        UUID uuid = player.getUniqueId();
        // Wall-clock time, because onBlockPlace compares packet ages against its own
        // currentTimeMillis reading.
        long now = System.currentTimeMillis();

        if (type == PacketType.Play.Client.HELD_ITEM_CHANGE) {
            recordHeldItemChange(uuid, new WrapperPlayClientHeldItemChange(event), now);
            return;
        }

        recordBlockPlacementPacket(uuid, new WrapperPlayClientPlayerBlockPlacement(event), now);
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Clears every per-player map so a rejoining player starts with no window, session, queued
        // packets or throttle.
        UUID uuid = event.getPlayer().getUniqueId();
        activeWindows.remove(uuid);
        sessions.remove(uuid);
        pendingPlacementPackets.remove(uuid);
        lastDebugTime.remove(uuid);
    }

    /**
     * HIGHEST priority with ignoreCancelled means lower-priority handlers have already had their
     * say and events they cancelled are skipped, while handleViolation can still cancel this one.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        if (!config.isAutoTrapBEnabled()) {
            return;
        }

        if (!config.isCheckTpsAllowed("auto-trap-b")) {
            return;
        }

        Player player = event.getPlayer();
        if (shouldIgnorePlayer(player)) {
            return;
        }

        Block placedBlock = event.getBlockPlaced();
        Material placedMaterial = placedBlock.getType();
        if (!shouldAnalyzeMaterial(placedMaterial)) {
            return;
        }

        // The search is centred on the placed block, not on the placer, so the target is whoever
        // stands nearest the new block.
        Player target = findNearestTarget(player, placedBlock.getLocation(), config.getAutoTrapBMaxTargetDistance());
        if (target == null) {
            return;
        }

        PlacementContext context = buildPlacementContext(player, target, event);
        // Only placements inside the pattern box around the target's block position go on to
        // packet matching and scoring.
        if (!isPlacementNearTarget(context.placedPos(), context.targetPos())) {
            return;
        }

        UUID uuid = player.getUniqueId();
        long now = System.currentTimeMillis();

        // Polled before scoring so the matched packet leaves the queue even when no alert follows;
        // null means nothing queued matched in time.
        PacketPlacement packet = pollBestPacket(uuid, event, now);
        PlayerSession session = sessions.computeIfAbsent(uuid, ignored -> new PlayerSession());
        // If the nearest target differs from the window's target, earlier placements are discarded
        // with the old window.
        TrapWindow window = getOrCreateWindow(uuid, target, now);

        PlacementRecord record = new PlacementRecord(
            context.placedPos(),
            placedMaterial,
            now,
            currentTick.get(),
            player.getLocation().getYaw(),
            player.getLocation().getPitch(),
            packet
        );

        // Record cap is at least 24, or four times the configured minimum block count when that is
        // larger; a minimum of 8 gives 32.
        window.add(record, Math.max(24, config.getAutoTrapBMinBlocks() * 4), config.getAutoTrapBMaxTime());

        // Statistics are rebuilt from the whole window on every placement, measured against the
        // target's current position.
        PatternStats stats = analyzePattern(window, target);
        ScoreBreakdown score = scorePlacement(player, event, context, packet, session, stats, now);

        // patternAlert needs a complete pattern and a combined pattern-plus-spoof score at the
        // threshold; spoofAlert needs the spoof score alone plus enough nearby placements, where
        // repeats at one position each count.
        boolean patternAlert = stats.isComplete(config)
            && score.totalScore() >= config.getAutoTrapBScoreAlertThreshold();
        boolean spoofAlert = score.spoofScore() >= config.getAutoTrapBSpoofAlertThreshold()
            && stats.surroundingBlocks() >= config.getAutoTrapBMinSpoofNearbyBlocks();

        // With no alert the window is kept, so the next placement near the same target extends it.
        if (!patternAlert && !spoofAlert) {
            debugAccepted(player, target, stats, score);
            return;
        }

        // When both alerts fire the mode reads Pattern; removing the window afterwards means a
        // further alert must be built from fresh placements.
        handleViolation(player, event, target, stats, score, patternAlert ? "Pattern" : "PacketSpoof");
        activeWindows.remove(uuid);
    }

    private void recordHeldItemChange(UUID uuid, WrapperPlayClientHeldItemChange wrapper, long now) {
        // Sessions are created lazily by either a slot packet or a scored placement.
        PlayerSession session = sessions.computeIfAbsent(uuid, ignored -> new PlayerSession());
        session.lastSlotChangeMillis = now;
        session.lastSlotChangeTick = currentTick.get();
        // Any slot at or above zero, together with the timestamp, arms the fast-hotbar test in
        // isFastHotbarPlace.
        session.lastPacketSlot = wrapper.getSlot();
    }

    private void recordBlockPlacementPacket(UUID uuid, WrapperPlayClientPlayerBlockPlacement wrapper, long now) {
        // Converted right away so the timestamp reflects arrival; appending and then trimming
        // keeps the queue within 3 s and 30 entries.
        PacketPlacement packet = PacketPlacement.from(wrapper, now, currentTick.get());
        ConcurrentLinkedDeque<PacketPlacement> queue = pendingPlacementPackets.computeIfAbsent(uuid, ignored -> new ConcurrentLinkedDeque<>());
        queue.addLast(packet);
        trimPacketQueue(queue, now);
    }

    /**
     * Picks the queued packet that best explains this event and removes it, so one packet can
     * never match two placements.
     */
    private PacketPlacement pollBestPacket(UUID uuid, BlockPlaceEvent event, long now) {
        ConcurrentLinkedDeque<PacketPlacement> queue = pendingPlacementPackets.get(uuid);
        if (queue == null) {
            return null;
        }

        // Trimming first keeps anything older than 3 s out of the scan even if the match window is
        // configured longer.
        trimPacketQueue(queue, now);

        BlockPos placedPos = new BlockPos(event.getBlockPlaced().getLocation());
        Block against = event.getBlockAgainst();
        // A null against-block becomes a null position, which sameCoordinates treats as no match.
        BlockPos againstPos = against == null ? null : new BlockPos(against.getLocation());
        EquipmentSlot eventHand = event.getHand();

        PacketPlacement best = null;
        int bestScore = Integer.MIN_VALUE;
        long bestAge = Long.MAX_VALUE;
        long matchWindow = config.getAutoTrapBPacketMatchWindowMs();

        for (PacketPlacement packet : queue) {
            long age = now - packet.timestampMillis();
            // Negative ages, possible if the clock moves backwards, are skipped along with packets
            // outside the match window.
            if (age < 0 || age > matchWindow) {
                continue;
            }

            int score = packet.matchScore(placedPos, againstPos, eventHand);
            // Highest score wins and ties go to the youngest; for scores 10 at 40 ms and 10 at 15
            // ms, the 15 ms packet is chosen. Because bestScore starts at MIN_VALUE, a packet in
            // the window is chosen even at score zero.
            if (score > bestScore || (score == bestScore && age < bestAge)) {
                best = packet;
                bestScore = score;
                bestAge = age;
            }
        }

        if (best != null) {
            queue.remove(best);
        }

        return best;
    }

    /**
     * Reuses the window only while the target UUID matches; otherwise a fresh window replaces the
     * old one.
     */
    private TrapWindow getOrCreateWindow(UUID uuid, Player target, long now) {
        TrapWindow current = activeWindows.get(uuid);
        if (current != null && current.targetUuid().equals(target.getUniqueId())) {
            return current;
        }

        TrapWindow created = new TrapWindow(target.getUniqueId(), target.getName(), now);
        activeWindows.put(uuid, created);
        return created;
    }

    private PlacementContext buildPlacementContext(Player player, Player target, BlockPlaceEvent event) {
        Location eyeLocation = player.getEyeLocation();
        Block placedBlock = event.getBlockPlaced();

        // Creating a BlockPos from a Location requires a non-null world and throws otherwise.
        return new PlacementContext(
            new BlockPos(placedBlock.getLocation()),
            new BlockPos(target.getLocation()),
            eyeLocation,
            angleToPlacedBlock(eyeLocation, placedBlock)
        );
    }

    /**
     * Builds two separate tallies: the pattern score comes from window statistics and view angle,
     * and the spoof score from disagreements between the event, the matched packet and recent slot
     * changes. Each contribution adds its label to reasons for logging.
     */
    private ScoreBreakdown scorePlacement(Player player,
                                          BlockPlaceEvent event,
                                          PlacementContext context,
                                          PacketPlacement packet,
                                          PlayerSession session,
                                          PatternStats stats,
                                          long now) {
        int patternScore = 0;
        int spoofScore = 0;
        List<String> reasons = new ArrayList<>();

        // A complete pattern earns two configured amounts at once, the pattern score and the
        // fast-window score.
        if (stats.isComplete(config)) {
            patternScore += config.getAutoTrapBPatternScore();
            patternScore += config.getAutoTrapBFastWindowScore();
            reasons.add("complete-pattern");
        }

        // The average gap is -1 when fewer than two records count, so the first test skips it;
        // gaps of 60 ms and 40 ms average 50 ms, which scores against a configured maximum of 80.
        if (stats.averageGapMillis() >= 0
            && stats.averageGapMillis() <= config.getAutoTrapBMinAverageGapMillis()
            && stats.uniqueBlocks() >= config.getAutoTrapBMinBlocks()) {
            patternScore += config.getAutoTrapBLowGapScore();
            reasons.add("low-average-gap");
        }

        // Total yaw-plus-pitch change across the window must be at or below the configured amount
        // while enough sides and blocks are present.
        if (stats.sideCount() >= config.getAutoTrapBMinSides()
            && stats.totalRotationDelta() <= config.getAutoTrapBMinTotalRotationDelta()
            && stats.uniqueBlocks() >= config.getAutoTrapBMinBlocks()) {
            patternScore += config.getAutoTrapBLowRotationScore();
            reasons.add("low-rotation");
        }

        // Angle in degrees, 0 to 180, between the look direction and the placed block's centre.
        if (context.angleToPlacedBlock() > config.getAutoTrapBMaxAngle()) {
            patternScore += config.getAutoTrapBBadAngleScore();
            reasons.add("bad-angle");
        }

        // A missing packet scores once and skips every packet-based comparison below.
        if (packet == null) {
            spoofScore += config.getAutoTrapBMissingPacketScore();
            reasons.add("missing-placement-packet");
        } else {
            if (!packet.matchesHand(event.getHand())) {
                spoofScore += config.getAutoTrapBHandMismatchScore();
                reasons.add("hand-mismatch");
            }

            if (!packet.matchesPlacement(new BlockPos(event.getBlockPlaced().getLocation()), event.getBlockAgainst())) {
                spoofScore += config.getAutoTrapBPacketPositionMismatchScore();
                reasons.add("packet-position-mismatch");
            }

            if (packet.hasInvalidCursor(config.getAutoTrapBCursorEpsilon())) {
                spoofScore += config.getAutoTrapBCursorOutOfRangeScore();
                reasons.add("cursor-out-of-range");
            }

            // Names are compared as Bukkit enum names; the test is skipped when the packet carried
            // no item or the event hand is empty.
            if (packet.itemMaterialName() != null
                && event.getItemInHand() != null
                && event.getItemInHand().getType() != Material.AIR
                && !packet.itemMaterialName().equals(event.getItemInHand().getType().name())) {
                spoofScore += config.getAutoTrapBPacketItemMismatchScore();
                reasons.add("packet-item-mismatch");
            }
        }

        // Runs with or without a matched packet.
        if (!isEventItemPlausible(event.getItemInHand(), event.getBlockPlaced().getType())) {
            spoofScore += config.getAutoTrapBInvalidItemScore();
            reasons.add("invalid-event-item");
        }

        if (isFastHotbarPlace(session, now)) {
            spoofScore += config.getAutoTrapBHotbarSpoofScore();
            reasons.add("fast-hotbar-place");
        }

        return new ScoreBreakdown(patternScore, spoofScore, reasons);
    }

    /**
     * Walks the window in insertion order, counting only records still inside the target's box, so
     * records can drop out of the stats after the target moves. Counts, timing and rotation come
     * from the records that pass.
     */
    private PatternStats analyzePattern(TrapWindow window, Player target) {
        BlockPos targetPos = new BlockPos(target.getLocation());
        Set<BlockPos> uniqueBlocks = new HashSet<>();
        EnumSet<TrapSide> sides = EnumSet.noneOf(TrapSide.class);

        int verticalBlocks = 0;
        int insideWebs = 0;
        int surroundingBlocks = 0;

        long first = 0L;
        long last = 0L;
        long totalGap = 0L;
        int gaps = 0;
        double totalRotationDelta = 0.0;

        PlacementRecord previous = null;

        for (PlacementRecord record : window.placements()) {
            if (!isPlacementNearTarget(record.pos(), targetPos)) {
                continue;
            }

            // surroundingBlocks counts every passing record including repeats, while uniqueBlocks
            // counts distinct positions.
            surroundingBlocks++;
            uniqueBlocks.add(record.pos());

            int dx = record.pos().x() - targetPos.x();
            int dy = record.pos().y() - targetPos.y();
            int dz = record.pos().z() - targetPos.z();

            TrapSide side = sideFromOffset(dx, dz);
            // A side counts only from the target's feet level up to the configured upward limit.
            if (side != null && dy >= 0 && dy <= config.getAutoTrapBPatternVerticalUp()) {
                sides.add(side);
            }

            // Vertical blocks are anything above the feet level in the 3x3 column around the
            // target.
            if (dy > 0 && Math.abs(dx) <= 1 && Math.abs(dz) <= 1) {
                verticalBlocks++;
            }

            // Cobweb in the target's own column at feet or head height.
            if (dx == 0 && dz == 0 && dy >= 0 && dy <= 1 && record.material() == Material.COBWEB) {
                insideWebs++;
            }

            if (first == 0L) {
                first = record.timestampMillis();
            }
            last = record.timestampMillis();

            // Gaps and rotation are taken between consecutive passing records, so skipped records
            // do not break the chain.
            if (previous != null) {
                totalGap += record.timestampMillis() - previous.timestampMillis();
                gaps++;
                totalRotationDelta += rotationDistance(previous.yaw(), previous.pitch(), record.yaw(), record.pitch());
            }

            previous = record;
        }

        // Timestamps 1000, 1060 and 1100 give elapsed 100 and two gaps totalling 100, an average
        // of 50.0.
        long elapsed = first == 0L || last == 0L ? 0L : Math.max(0L, last - first);
        double averageGap = gaps == 0 ? -1.0 : (double) totalGap / gaps;

        return new PatternStats(
            uniqueBlocks.size(),
            surroundingBlocks,
            sides.size(),
            verticalBlocks,
            insideWebs,
            elapsed,
            averageGap,
            totalRotationDelta
        );
    }

    private void handleViolation(Player player,
                                 BlockPlaceEvent event,
                                 Player target,
                                 PatternStats stats,
                                 ScoreBreakdown score,
                                 String mode) {
        // Cancelling is optional; reporting and punishment happen either way.
        if (config.isAutoTrapBCancelEvent()) {
            event.setCancelled(true);
        }

        // reportViolation returns the player's new violation level, which drives the punishment
        // test below.
        int vl = violationAlerts.reportViolation(player.getName(), CHECK_NAME);
        if (config.isAutoTrapBDebugMode()) {
            // The message is built inside a lambda so string concatenation only happens when the
            // throttle lets the line through.
            maybeDebugLog(player.getUniqueId(), () -> "[DuckyAC] (" + CHECK_NAME + " Debug) " + player.getName()
                + " failed " + CHECK_NAME
                + " mode=" + mode
                + " target=" + target.getName()
                + " vl=" + vl
                + " totalScore=" + score.totalScore()
                + " patternScore=" + score.patternScore()
                + " spoofScore=" + score.spoofScore()
                + " reasons=" + score.reasons()
                + " uniqueBlocks=" + stats.uniqueBlocks()
                + " sides=" + stats.sideCount()
                + " vertical=" + stats.verticalBlocks()
                + " insideWebs=" + stats.insideWebs()
                + " elapsed=" + stats.elapsedMillis() + "ms"
                + " avgGap=" + String.format(Locale.US, "%.2f", stats.averageGapMillis())
                + " rotationDelta=" + String.format(Locale.US, "%.2f", stats.totalRotationDelta()));
        }

        // At the limit the configured command is executed and forwarded to discordHook, and
        // violations are cleared so counting restarts.
        if (vl >= config.getMaxAutoTrapBAlerts()) {
            String command = config.getAutoTrapBCommand();
            violationAlerts.executePunishment(player.getName(), CHECK_NAME, command);
            discordHook.sendPunishmentCommand(player.getName(), command);
            violationAlerts.clearPlayerViolations(player.getName());
        }
    }

    private void debugAccepted(Player player,
                               Player target,
                               PatternStats stats,
                               ScoreBreakdown score) {
        if (!config.isAutoTrapBDebugMode()) {
            return;
        }

        // Stays quiet for placements with no score that are still below the minimum block count.
        if (score.totalScore() <= 0 && stats.uniqueBlocks() < config.getAutoTrapBMinBlocks()) {
            return;
        }

        maybeDebugLog(player.getUniqueId(), () -> "[DuckyAC] (" + CHECK_NAME + " Debug) " + player.getName()
            + " accepted target=" + target.getName()
            + " totalScore=" + score.totalScore()
            + " patternScore=" + score.patternScore()
            + " spoofScore=" + score.spoofScore()
            + " reasons=" + score.reasons()
            + " uniqueBlocks=" + stats.uniqueBlocks()
            + " sides=" + stats.sideCount()
            + " vertical=" + stats.verticalBlocks()
            + " elapsed=" + stats.elapsedMillis() + "ms");
    }

    /**
     * Global bypass, check-specific or wildcard permission, and creative or spectator placers are
     * all exempt.
     */
    private boolean shouldIgnorePlayer(Player player) {
        if (PermissionBypass.hasBypass(player)) {
            return true;
        }
        if (player.hasPermission("duckyac.bypass.autotrap-b")) {
            return true;
        }
        if (player.hasPermission("duckyac.bypass.autotrap.*")) {
            return true;
        }
        GameMode gameMode = player.getGameMode();
        return gameMode == GameMode.CREATIVE || gameMode == GameMode.SPECTATOR;
    }

    private boolean shouldAnalyzeMaterial(Material material) {
        if (material == null || material == Material.AIR) {
            return false;
        }
        return material.isBlock();
    }

    /**
     * Scans the cube around the block, then keeps the player with the smallest squared distance
     * strictly under max squared; with max 5 only distances under 25 count, so cube corners beyond
     * the sphere never win.
     */
    private Player findNearestTarget(Player placer, Location blockLocation, double maxDistance) {
        World world = blockLocation.getWorld();
        if (world == null) {
            return null;
        }

        Player nearest = null;
        double bestDistanceSquared = maxDistance * maxDistance;

        for (Entity entity : world.getNearbyEntities(blockLocation, maxDistance, maxDistance, maxDistance)) {
            if (!(entity instanceof Player target)) {
                continue;
            }
            if (target.getUniqueId().equals(placer.getUniqueId())) {
                continue;
            }
            if (target.isDead()) {
                continue;
            }
            if (target.getGameMode() == GameMode.SPECTATOR) {
                continue;
            }
            if (config.isAutoTrapBIgnoreCreativeTargets() && target.getGameMode() == GameMode.CREATIVE) {
                continue;
            }

            double distanceSquared;
            try {
                distanceSquared = target.getLocation().distanceSquared(blockLocation);
            } catch (IllegalArgumentException ignored) {
                continue;
            }

            if (distanceSquared < bestDistanceSquared) {
                bestDistanceSquared = distanceSquared;
                nearest = target;
            }
        }

        return nearest;
    }

    /**
     * Horizontal limits are absolute, vertical ones asymmetric; with radius 1, down 1 and up 2,
     * offsets dx in -1..1 and dy in -1..2 pass.
     */
    private boolean isPlacementNearTarget(BlockPos placedPos, BlockPos targetPos) {
        int dx = Math.abs(placedPos.x() - targetPos.x());
        int dy = placedPos.y() - targetPos.y();
        int dz = Math.abs(placedPos.z() - targetPos.z());

        return dx <= config.getAutoTrapBPatternHorizontalRadius()
            && dz <= config.getAutoTrapBPatternHorizontalRadius()
            && dy >= -config.getAutoTrapBPatternVerticalDown()
            && dy <= config.getAutoTrapBPatternVerticalUp();
    }

    /**
     * Tests in order: check off passes; an empty hand fails; the item the block reports as its
     * placement material passes; any other non-block item fails; then equal materials, or an item
     * whose block data is the placed material, pass.
     */
    private boolean isEventItemPlausible(ItemStack eventItem, Material placedMaterial) {
        if (!config.isAutoTrapBCheckEventItem()) {
            return true;
        }

        if (eventItem == null || eventItem.getType() == Material.AIR) {
            return false;
        }

        Material itemMaterial = eventItem.getType();
        if (placedMaterial.createBlockData().getPlacementMaterial() == itemMaterial) {
            return true;
        }

        if (!itemMaterial.isBlock()) {
            return false;
        }

        if (itemMaterial == placedMaterial) {
            return true;
        }

        try {
            return itemMaterial.createBlockData().getMaterial() == placedMaterial;
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    private boolean isFastHotbarPlace(PlayerSession session, long now) {
        // lastSlotChangeMillis starts at zero, so before any slot packet the age is enormous and
        // the test fails.
        long age = now - session.lastSlotChangeMillis;
        return age >= 0
            && age <= config.getAutoTrapBHotbarSpoofWindowMs()
            && session.lastPacketSlot >= 0;
    }

    private double angleToPlacedBlock(Location eyeLocation, Block placedBlock) {
        Vector toBlock = placedBlock.getLocation().add(0.5, 0.5, 0.5).toVector().subtract(eyeLocation.toVector());
        // Near-zero vectors would normalize to NaN, so zero is returned, which never exceeds the
        // angle limit.
        if (toBlock.lengthSquared() <= 1.0E-6) {
            return 0.0;
        }

        Vector lookDirection = eyeLocation.getDirection();
        if (lookDirection.lengthSquared() <= 1.0E-6) {
            return 0.0;
        }

        return Math.toDegrees(toBlock.normalize().angle(lookDirection.normalize()));
    }

    /**
     * Offsets along z are tested before x, so dx=1, dz=1 lands in NORTH; dx=2, dz=1 gives EAST;
     * dx=2, dz=2 has no side.
     */
    private TrapSide sideFromOffset(int dx, int dz) {
        if (dz > 0 && Math.abs(dx) <= 1) {
            return TrapSide.NORTH;
        }
        if (dz < 0 && Math.abs(dx) <= 1) {
            return TrapSide.SOUTH;
        }
        if (dx > 0 && Math.abs(dz) <= 1) {
            return TrapSide.EAST;
        }
        if (dx < 0 && Math.abs(dz) <= 1) {
            return TrapSide.WEST;
        }
        return null;
    }

    /**
     * Sum of the absolute yaw change, taken the short way round, and the absolute pitch change.
     */
    private double rotationDistance(float previousYaw, float previousPitch, float currentYaw, float currentPitch) {
        double yawDelta = Math.abs(normalizeYaw(currentYaw - previousYaw));
        double pitchDelta = Math.abs(currentPitch - previousPitch);
        return yawDelta + pitchDelta;
    }

    /**
     * Maps into [-180, 180); previous 355 and current 5 give -350, which becomes 10.
     */
    private float normalizeYaw(float yaw) {
        yaw %= 360.0F;
        if (yaw >= 180.0F) {
            yaw -= 360.0F;
        }
        if (yaw < -180.0F) {
            yaw += 360.0F;
        }
        return yaw;
    }

    private void cleanupOldData() {
        long now = System.currentTimeMillis();
        // Windows expire after maxTime plus 5 s, but never sooner than 8 s; maxTime 2000 gives
        // 8000, 4000 gives 9000.
        long windowExpire = Math.max(config.getAutoTrapBMaxTime() + 5_000L, 8_000L);

        activeWindows.entrySet().removeIf(entry -> now - entry.getValue().lastPlacementMillis() > windowExpire);
        pendingPlacementPackets.values().forEach(queue -> trimPacketQueue(queue, now));
    }

    /**
     * Age trimming works from the head because packets are appended in arrival order; size
     * trimming follows.
     */
    private void trimPacketQueue(ConcurrentLinkedDeque<PacketPlacement> queue, long now) {
        while (!queue.isEmpty()) {
            PacketPlacement first = queue.peekFirst();
            // The null check covers the head being removed between isEmpty and peekFirst by
            // another thread.
            if (first == null || now - first.timestampMillis() <= MAX_PACKET_QUEUE_AGE_MS) {
                break;
            }
            queue.pollFirst();
        }

        while (queue.size() > MAX_PACKET_QUEUE_SIZE) {
            queue.pollFirst();
        }
    }

    /**
     * Logs at most once per throttle period per player; a player's first message always goes
     * through.
     */
    private void maybeDebugLog(UUID uuid, DebugMessageSupplier supplier) {
        long now = System.currentTimeMillis();
        Long last = lastDebugTime.get(uuid);

        long throttleMs = config.getAutoTrapBDebugThrottleMs();
        if (last != null && now - last < throttleMs) {
            return;
        }

        lastDebugTime.put(uuid, now);
        plugin.getLogger().info(supplier.get());
    }

    /**
     * A message factory that is called only after the throttle passes.
     */
    @FunctionalInterface
    private interface DebugMessageSupplier {
        String get();
    }

    private enum TrapSide {
        NORTH,
        SOUTH,
        EAST,
        WEST
    }

    /**
     * Holds the target and a deque of placements; the deque is used by onBlockPlace and read by
     * the cleanup timer.
     */
    private record TrapWindow(UUID targetUuid,
                              String targetName,
                              long startMillis,
                              Deque<PlacementRecord> placements) {
        private TrapWindow(UUID targetUuid, String targetName, long now) {
            this(targetUuid, targetName, now, new ArrayDeque<>());
        }

        /**
         * Expiry is measured from the new record's timestamp, not the clock; with maxTime 3000 and
         * a record at 10000, entries before 7000 are dropped and one at exactly 7000 stays.
         */
        private void add(PlacementRecord record, int maxSize, long maxTime) {
            placements.addLast(record);

            long expireBefore = record.timestampMillis() - Math.max(maxTime, 1L);
            while (!placements.isEmpty() && placements.peekFirst().timestampMillis() < expireBefore) {
                placements.pollFirst();
            }

            while (placements.size() > maxSize) {
                placements.pollFirst();
            }
        }

        /**
         * An empty window falls back to its creation time for expiry.
         */
        private long lastPlacementMillis() {
            PlacementRecord last = placements.peekLast();
            return last == null ? startMillis : last.timestampMillis();
        }
    }

    private record PlacementRecord(BlockPos pos,
                                   Material material,
                                   long timestampMillis,
                                   long tick,
                                   float yaw,
                                   float pitch,
                                   PacketPlacement packet) {
    }

    private record PatternStats(int uniqueBlocks,
                                int surroundingBlocks,
                                int sideCount,
                                int verticalBlocks,
                                int insideWebs,
                                long elapsedMillis,
                                double averageGapMillis,
                                double totalRotationDelta) {
        /**
         * Needs enough unique blocks and sides, enough vertical blocks or inside webs, and a span
         * no longer than the configured maximum time.
         */
        private boolean isComplete(ConfigManager config) {
            boolean enoughVertical = verticalBlocks >= config.getAutoTrapBMinVerticalBlocks()
                || insideWebs >= config.getAutoTrapBMinInsideWebs();

            return uniqueBlocks >= config.getAutoTrapBMinBlocks()
                && sideCount >= config.getAutoTrapBMinSides()
                && enoughVertical
                && elapsedMillis <= config.getAutoTrapBMaxTime();
        }
    }

    private record ScoreBreakdown(int patternScore, int spoofScore, List<String> reasons) {
        private int totalScore() {
            return patternScore + spoofScore;
        }
    }

    private record PlacementContext(BlockPos placedPos,
                                    BlockPos targetPos,
                                    Location eyeLocation,
                                    double angleToPlacedBlock) {
    }

    private static final class PlayerSession {
        /**
         * Written by packet callbacks and read by onBlockPlace, hence volatile.
         */
        private volatile long lastSlotChangeMillis;
        private volatile long lastSlotChangeTick;
        /**
         * -1 means no slot packet has been seen yet.
         */
        private volatile int lastPacketSlot = -1;
    }

    private record PacketPlacement(BlockPos clickedPos,
                                   BlockPos expectedPlacedPos,
                                   InteractionHand hand,
                                   BlockFace face,
                                   float cursorX,
                                   float cursorY,
                                   float cursorZ,
                                   String itemMaterialName,
                                   long timestampMillis,
                                   long tick) {
        /**
         * The expected placed position is the clicked block offset by the clicked face, or the
         * clicked block itself when no face is given; a missing cursor defaults to 0.5 on each
         * axis, which passes the cursor check.
         */
        private static PacketPlacement from(WrapperPlayClientPlayerBlockPlacement wrapper, long now, long tick) {
            Vector3i blockPosition = wrapper.getBlockPosition();
            BlockPos clickedPos = new BlockPos(blockPosition);
            BlockFace face = wrapper.getFace();

            Vector3i expectedPosition = face == null ? blockPosition : blockPosition.offset(face);
            BlockPos expectedPlacedPos = new BlockPos(expectedPosition);
            Vector3f cursor = wrapper.getCursorPosition();

            return new PacketPlacement(
                clickedPos,
                expectedPlacedPos,
                wrapper.getHand(),
                face,
                cursor == null ? 0.5F : cursor.getX(),
                cursor == null ? 0.5F : cursor.getY(),
                cursor == null ? 0.5F : cursor.getZ(),
                readPacketItemName(wrapper),
                now,
                tick
            );
        }

        /**
         * Weights: expected equals placed 5, clicked equals against 4, clicked equals placed 2,
         * hand 1, up to 12; a normal face click with the right hand scores 5+4+1 = 10.
         */
        private int matchScore(BlockPos placedPos, BlockPos againstPos, EquipmentSlot eventHand) {
            int score = 0;
            if (expectedPlacedPos.sameCoordinates(placedPos)) {
                score += 5;
            }
            if (clickedPos.sameCoordinates(placedPos)) {
                score += 2;
            }
            if (clickedPos.sameCoordinates(againstPos)) {
                score += 4;
            }
            if (matchesHand(eventHand)) {
                score += 1;
            }
            return score;
        }

        /**
         * A null event hand or an unrecognised packet hand counts as a match.
         */
        private boolean matchesHand(EquipmentSlot eventHand) {
            if (eventHand == null) {
                return true;
            }
            if (hand == InteractionHand.MAIN_HAND) {
                return eventHand == EquipmentSlot.HAND;
            }
            if (hand == InteractionHand.OFF_HAND) {
                return eventHand == EquipmentSlot.OFF_HAND;
            }
            return true;
        }

        /**
         * Any one of the three coordinate agreements is enough.
         */
        private boolean matchesPlacement(BlockPos placedPos, Block againstBlock) {
            BlockPos againstPos = againstBlock == null ? null : new BlockPos(againstBlock.getLocation());
            return expectedPlacedPos.sameCoordinates(placedPos)
                || clickedPos.sameCoordinates(placedPos)
                || clickedPos.sameCoordinates(againstPos);
        }

        /**
         * The cursor must lie in the unit cube with tolerance epsilon; with 0.01, 1.005 is fine
         * and 1.02 is out of range.
         */
        private boolean hasInvalidCursor(double epsilon) {
            return cursorX < -epsilon
                || cursorX > 1.0 + epsilon
                || cursorY < -epsilon
                || cursorY > 1.0 + epsilon
                || cursorZ < -epsilon
                || cursorZ > 1.0 + epsilon;
        }

        /**
         * Takes the item's resource key, upper-cases it and maps it to a Bukkit Material, falling
         * back to the upper-cased key; "cobweb" becomes COBWEB.
         */
        private static String readPacketItemName(WrapperPlayClientPlayerBlockPlacement wrapper) {
            Optional<com.github.retrooper.packetevents.protocol.item.ItemStack> itemStack = wrapper.getItemStack();
            if (itemStack.isEmpty() || itemStack.get().isEmpty() || itemStack.get().getType() == null) {
                return null;
            }

            String key = itemStack.get().getType().getName().getKey();
            if (key == null || key.isBlank()) {
                return null;
            }

            Material material = Material.matchMaterial(key.toUpperCase(Locale.ROOT));
            return material == null ? key.toUpperCase(Locale.ROOT) : material.name();
        }
    }

    /**
     * Record equality includes worldName, but sameCoordinates compares only x, y and z, so packet
     * positions, which carry no world name, can still match event positions.
     */
    private record BlockPos(int x, int y, int z, String worldName) {
        private BlockPos(Location location) {
            this(
                location.getBlockX(),
                location.getBlockY(),
                location.getBlockZ(),
                Objects.requireNonNull(location.getWorld()).getName()
            );
        }

        private BlockPos(Vector3i vector) {
            this(vector.getX(), vector.getY(), vector.getZ(), "");
        }

        private boolean sameCoordinates(BlockPos other) {
            return other != null
                && this.x == other.x
                && this.y == other.y
                && this.z == other.z;
        }
    }
}
