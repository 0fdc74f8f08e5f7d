/*
 * Flags players who hover or sink more slowly than gravity allows. Each position-changing movement
 * packet passes its vertical delta and a cached support/exempt environment into a per-player
 * physics state. Samples that are not legal grow a per-check buffer, and legal samples drain it.
 * When the buffer crosses the threshold, the buffer and state are cleared, a violation is
 * reported, and a setback can be scheduled on the main thread. The setback tries the saved safe
 * position first, then the first safe block below the player, then the world spawn. Both
 * per-player maps are keyed by UUID and cleared when the player quits.
 */
package pl.elrador.duckyanticheat.checks.movement;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.util.Vector;

import pl.elrador.duckyanticheat.Main;
import pl.elrador.duckyanticheat.data.MovementFrame;
import pl.elrador.duckyanticheat.data.PlayerData;
import pl.elrador.duckyanticheat.data.PositionEnvironmentSnapshot;
import pl.elrador.duckyanticheat.data.SafePosition;
import pl.elrador.duckyanticheat.engine.InvalidPositionPhysics;
import pl.elrador.duckyanticheat.packet.MovementUpdate;
import pl.elrador.duckyanticheat.packet.PacketCheck;
import pl.elrador.duckyanticheat.utils.DiscordHook;
import pl.elrador.duckyanticheat.utils.PermissionBypass;
import pl.elrador.duckyanticheat.utils.ViolationAlerts;
import pl.elrador.duckyanticheat.utils.managers.ConfigManager;

public final class InvalidPositionA implements PacketCheck<MovementUpdate>, Listener {
    private static final String ID = "InvalidPositionA", PATH = "invalid-position-a";
    private final Main plugin;
    private final ViolationAlerts alerts;
    private final DiscordHook discord;
    private final ConfigManager config;
    /**
     * Per-player hover/fall accumulators, created lazily on the first position change.
     */
    private final ConcurrentHashMap<UUID, InvalidPositionPhysics.State> states = new ConcurrentHashMap<>();
    /**
     * Wall-clock milliseconds of each player's last scheduled setback, read by the setback
     * cooldown.
     */
    private final ConcurrentHashMap<UUID, Long> lastSetback = new ConcurrentHashMap<>();

    public InvalidPositionA(Main plugin, ViolationAlerts alerts, DiscordHook discord, ConfigManager config) {
        this.plugin = plugin;
        this.alerts = alerts;
        this.discord = discord;
        this.config = config;
        // Registration happens in the constructor, so creating the instance is enough to activate
        // both the packet check and the quit listener.
        plugin.getPacketProcessor().registerMovement(this);
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    @Override
    public void handle(PlayerData data, MovementUpdate update) {
        MovementFrame current = update.frame();
        // Rotation-only packets return here, so they neither advance nor reset the accumulated
        // state.
        if (!current.positionChanged()) return;
        Player player = update.player();
        InvalidPositionPhysics.State state =
                states.computeIfAbsent(player.getUniqueId(), ignored -> new InvalidPositionPhysics.State());
        // An ineligible sample clears the state, so hover and fall streaks restart from zero after
        // a join, teleport, knockback or damage grace window, or while a bypass applies.
        if (!eligible(data, player, current.receivedNanos())) { state.reset(); return; }
        List<MovementFrame> frames = data.movementSnapshot();
        if (frames.size() < 2) return;
        // The second-to-last snapshot entry is used as the frame before the current one.
        MovementFrame previous = frames.get(frames.size() - 2);
        PositionEnvironmentSnapshot environment = data.positionEnvironment();
        // The configured milliseconds are converted to nanoseconds, e.g. 150 ms becomes
        // 150,000,000 ns. An environment older than that, measured from packet receipt, resets the
        // state instead of judging against outdated support data.
        long maxAge = plugin.getConfig().getLong(PATH + ".environment-max-age-ms", 150L) * 1_000_000L;
        if (current.receivedNanos() - environment.capturedNanos() > maxAge) { state.reset(); return; }
        double deltaY = current.y() - previous.y();
        InvalidPositionPhysics.Result result = state.sample(deltaY, environment.supported(),
                environment.exempt(), plugin.getConfig().getInt(PATH + ".hover-min-ticks", 30),
                plugin.getConfig().getDouble(PATH + ".hover-max-delta-y", 0.015),
                plugin.getConfig().getInt(PATH + ".fall-min-ticks", 60),
                plugin.getConfig().getInt(PATH + ".fall-window-size", 20),
                plugin.getConfig().getInt(PATH + ".fall-invalid-samples", 12),
                plugin.getConfig().getDouble(PATH + ".gravity-tolerance", 0.06));
        double increase = plugin.getConfig().getDouble(PATH + ".buffer-increase", 1.0);
        double decay = plugin.getConfig().getDouble(PATH + ".buffer-decay", 0.2);
        // With the defaults, three non-legal samples in a row from an empty buffer give 1.0, 2.0
        // and then 3.0, which reaches the 3.0 threshold. Each legal sample subtracts 0.2, and the
        // buffer is floored at zero.
        double buffer = data.updateBuffer(ID, old -> Math.max(0.0,
                old + (result == InvalidPositionPhysics.Result.LEGAL ? -decay : increase)));
        if (result == InvalidPositionPhysics.Result.LEGAL) return;
        if (plugin.getConfig().getBoolean(PATH + ".debug", false)) {
            plugin.getLogger().info("[DuckyAC] " + ID + " player=" + player.getName()
                    + " reason=" + result.name().toLowerCase()
                    + " dy=" + String.format("%.4f", deltaY)
                    + " buffer=" + String.format("%.2f", buffer));
        }
        if (buffer < plugin.getConfig().getDouble(PATH + ".buffer-threshold", 3.0)) return;
        // Zeroing the buffer and resetting the state makes each further report need a fresh
        // build-up.
        data.updateBuffer(ID, old -> 0.0);
        state.reset();
        reportAndSetback(player, environment.safePosition(), result);
    }

    private boolean eligible(PlayerData data, Player player, long now) {
        if (!plugin.getConfig().getBoolean(PATH + ".enabled", true)
                || !config.isCheckTpsAllowed(PATH)
                || PermissionBypass.hasBypass(player, PATH)) return false;
        long teleportGrace = plugin.getConfig().getLong(PATH + ".teleport-grace-ms", 2000L) * 1_000_000L;
        long velocityGrace = plugin.getConfig().getLong(PATH + ".velocity-grace-ms", 1500L) * 1_000_000L;
        long damageGrace = plugin.getConfig().getLong(PATH + ".damage-grace-ms", 1000L) * 1_000_000L;
        // Join time is compared against the teleport grace. Every timestamp is measured against
        // the packet's receipt time in nanoseconds.
        return now - data.joinedNanos() >= teleportGrace
                && now - data.teleportNanos() >= teleportGrace
                && now - data.velocityNanos() >= velocityGrace
                && now - data.damageNanos() >= damageGrace;
    }

    private void reportAndSetback(Player player, SafePosition safe, InvalidPositionPhysics.Result result) {
        int vl = alerts.reportViolation(player.getName(), ID);
        // The setback is scheduled before the alert limit is checked, so players are pulled back
        // even when no punishment runs.
        if (plugin.getConfig().getBoolean(PATH + ".setback-enabled", true)) scheduleSetback(player, safe);
        if (plugin.getConfig().getBoolean(PATH + ".debug", false))
            plugin.getLogger().info("[DuckyAC] " + ID + " reported " + player.getName() + " reason=" + result + " VL=" + vl);
        // Once the violation level reaches max-alerts (default 5), the command runs on this and
        // every later report.
        if (vl < plugin.getConfig().getInt(PATH + ".max-alerts", 5)) return;
        String command = plugin.getConfig().getString(PATH + ".command",
                "kick %player% Invalid position (InvalidPositionA)");
        alerts.executePunishment(player.getName(), ID, command);
        discord.sendPunishmentCommand(player.getName(), command);
    }

    private void scheduleSetback(Player player, SafePosition safe) {
        long now = System.currentTimeMillis();
        // A player with no recorded setback defaults to 0, so the first setback is never
        // throttled.
        if (now - lastSetback.getOrDefault(player.getUniqueId(), 0L)
                < plugin.getConfig().getLong(PATH + ".setback-cooldown-ms", 3000L)) return;
        lastSetback.put(player.getUniqueId(), now);
        // The teleport runs as a scheduler task on the server thread. The online check covers
        // players who left before the task ran.
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (!player.isOnline()) return;
            // The saved position is only used if it is in the player's current world, compared as
            // a UUID string.
            Location target = validateSaved(safe, player.getWorld().getUID().toString());
            if (target == null) target = findBelow(player.getLocation(),
                    plugin.getConfig().getInt(PATH + ".downward-scan-depth", 64));
            if (target == null) target = safeSpawn(player.getWorld());
            if (target == null) {
                plugin.getLogger().warning(ID + " could not find a safe setback for " + player.getName());
                return;
            }
            // Velocity and fall distance are cleared first, so momentum and accumulated fall
            // damage do not carry over to the target.
            player.setVelocity(new Vector(0, 0, 0));
            player.setFallDistance(0.0f);
            player.teleport(target);
        });
    }

    private Location validateSaved(SafePosition safe, String currentWorld) {
        if (safe == null || !safe.world().equals(currentWorld)) return null;
        World world;
        // A malformed world id in the saved position yields null instead of an exception.
        try { world = Bukkit.getWorld(UUID.fromString(safe.world())); }
        catch (IllegalArgumentException ignored) { return null; }
        if (world == null) return null;
        Location location = new Location(world, safe.x(), safe.y(), safe.z(), safe.yaw(), safe.pitch());
        return isSafe(location) ? location : null;
    }

    private Location findBelow(Location origin, int depth) {
        World world = origin.getWorld();
        if (world == null) return null;
        int x = origin.getBlockX(), z = origin.getBlockZ();
        // The scan runs from the origin block, capped two below the world's max height, down by
        // depth blocks but not below min height. For example, an origin at y=100 with depth 64
        // checks y=100 down to y=36.
        for (int y = Math.min(origin.getBlockY(), world.getMaxHeight() - 2);
                y >= Math.max(world.getMinHeight(), origin.getBlockY() - depth); y--) {
            Block block = world.getBlockAt(x, y, z);
            // Blocks with no collision boxes, such as air, and hazardous blocks are skipped as
            // footing.
            if (block.getCollisionShape().getBoundingBoxes().isEmpty() || isHazard(block.getType())) continue;
            // The candidate stands on the highest collision box, centred in the block, so a bottom
            // slab at y gives a standing height of y+0.5.
            double top = block.getCollisionShape().getBoundingBoxes().stream()
                    .mapToDouble(box -> box.getMaxY()).max().orElse(1.0);
            Location candidate = new Location(world, x + 0.5, y + top, z + 0.5,
                    origin.getYaw(), origin.getPitch());
            if (isSafe(candidate)) return candidate;
        }
        return null;
    }

    private Location safeSpawn(World world) {
        Location spawn = world.getSpawnLocation().clone().add(0.5, 0, 0.5);
        // If the centred spawn point is unsafe, the search restarts 16 blocks above it and scans
        // 64 blocks down.
        return isSafe(spawn) ? spawn : findBelow(spawn.clone().add(0, 16, 0), 64);
    }

    private boolean isSafe(Location location) {
        World world = location.getWorld();
        // Shifting block coordinates right by 4 gives chunk coordinates. Positions in unloaded
        // chunks are rejected outright.
        if (world == null || !world.isChunkLoaded(location.getBlockX() >> 4, location.getBlockZ() >> 4)) return false;
        Material feet = location.getBlock().getType();
        Material head = location.clone().add(0, 1, 0).getBlock().getType();
        Block belowBlock = location.clone().subtract(0, 0.05, 0).getBlock();
        Block underBelow = location.clone().subtract(0, 1.05, 0).getBlock();
        Material below = belowBlock.getType();
        // The feet block must be passable or have all its boxes at or below the position. The head
        // block must be passable. Support comes either from a collidable block 0.05 below, or from
        // a block 1.05 below whose box reaches within 0.05 of the feet, as with blocks taller than
        // one unit.
        return (location.getBlock().isPassable() || location.getBlock().getCollisionShape().getBoundingBoxes().stream()
                        .allMatch(box -> location.getBlockY() + box.getMaxY() <= location.getY()))
                && location.clone().add(0, 1, 0).getBlock().isPassable()
                && (!belowBlock.getCollisionShape().getBoundingBoxes().isEmpty()
                        || underBelow.getCollisionShape().getBoundingBoxes().stream()
                                .anyMatch(box -> underBelow.getY() + box.getMaxY() >= location.getY() - 0.05))
                && !isHazard(feet) && !isHazard(head) && !isHazard(below);
    }

    private boolean isHazard(Material material) {
        String name = material.name();
        // The name match catches every material whose name contains CAMPFIRE alongside the listed
        // enum constants.
        return material == Material.LAVA || material == Material.FIRE
                || material == Material.SOUL_FIRE || material == Material.CACTUS
                || material == Material.MAGMA_BLOCK || name.contains("CAMPFIRE");
    }

    @EventHandler public void onQuit(PlayerQuitEvent event) {
        states.remove(event.getPlayer().getUniqueId());
        lastSetback.remove(event.getPlayer().getUniqueId());
    }
}
