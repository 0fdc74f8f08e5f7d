/*
 * Compares how long a player actually took to break a block with the time the server's own break
 * speed predicts. A damage event stores a per-player start snapshot: block position and type, a
 * copy of the held tool, the expected ticks and milliseconds, and both a tick count and the
 * wall-clock time. The break event removes that snapshot, requires the same block and the same
 * tool, and flags only when elapsed ticks and elapsed milliseconds, each plus its tolerance, both
 * fall short. One scheduled task advances the tick counter every server tick, a second one evicts
 * old starts every 100 ticks, and abort and quit events discard snapshots.
 */
package pl.elrador.duckyanticheat.checks.player;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDamageAbortEvent;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

import pl.elrador.duckyanticheat.Main;
import pl.elrador.duckyanticheat.utils.DiscordHook;
import pl.elrador.duckyanticheat.utils.PermissionBypass;
import pl.elrador.duckyanticheat.utils.ViolationAlerts;
import pl.elrador.duckyanticheat.utils.managers.ConfigManager;

public class FastBreakA implements Listener {

    private static final String CHECK_NAME = "FastBreakA";

    private final Main plugin;
    private final ViolationAlerts alerts;
    private final DiscordHook discordHook;
    private final ConfigManager config;

    /**
     * At most one pending start per player; a new damage event overwrites the previous one.
     */
    private final ConcurrentHashMap<UUID, BreakData> breakData = new ConcurrentHashMap<>();
    /**
     * Server-tick clock advanced by updateTick, so tick timing is measured apart from wall-clock
     * time.
     */
    private final AtomicLong currentTick = new AtomicLong();

    public FastBreakA(Main plugin, ViolationAlerts alerts, DiscordHook discordHook, ConfigManager config) {
        this.plugin = plugin;
        this.alerts = alerts;
        this.discordHook = discordHook;
        this.config = config;

        Bukkit.getPluginManager().registerEvents(this, plugin);
        // Runs every tick, starting one tick after construction, to drive currentTick.
        Bukkit.getScheduler().runTaskTimer(plugin, this::updateTick, 1L, 1L);
        // Every 100 ticks, which is about five seconds at 20 TPS, starts that never led to a break
        // are evicted.
        Bukkit.getScheduler().runTaskTimer(plugin, this::cleanupExpiredStarts, 100L, 100L);
    }

    /**
     * MONITOR with ignoreCancelled records only damage that other listeners left uncancelled,
     * after they have all run.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockDamage(BlockDamageEvent event) {
        if (!config.isFastBreakAEnabled()) {
            return;
        }

        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();

        if (shouldIgnorePlayer(player)) {
            // Removing the start of an ignored player keeps a later break from being judged
            // against it.
            breakData.remove(uuid);
            return;
        }

        Block block = event.getBlock();
        BreakEstimate estimate = estimateBreak(block, player);

        // Instant breaks, air or unbreakable blocks, and blocks predicted to break in fewer ticks
        // than the minimum are not tracked, and clearing the old start keeps it from being paired
        // with this break.
        if (event.getInstaBreak() || estimate == null || estimate.expectedTicks() < config.getFastBreakAMinCheckTicks()) {
            breakData.remove(uuid);
            return;
        }

        // The copy keeps later changes to the held stack out of the snapshot; an empty hand is
        // stored as null.
        ItemStack tool = cloneItem(event.getItemInHand());

        BreakData data = new BreakData(
                block.getWorld().getUID(),
                block.getX(),
                block.getY(),
                block.getZ(),
                block.getType(),
                tool,
                estimate.breakSpeed(),
                estimate.expectedTicks(),
                estimate.expectedMillis(),
                estimate.hardness(),
                estimate.preferredTool(),
                currentTick.get(),
                System.currentTimeMillis()
        );

        breakData.put(uuid, data);

        if (config.isFastBreakADebugMode()) {
            debug(player, "start block=" + data.blockType()
                    + " tool=" + formatTool(tool)
                    + " preferred=" + data.preferredTool()
                    + " hardness=" + format(data.hardness())
                    + " speed=" + format(data.breakSpeed())
                    + " expectedTicks=" + data.expectedTicks()
                    + " haste=" + formatEffect(player, PotionEffectType.HASTE)
                    + " fatigue=" + formatEffect(player, PotionEffectType.MINING_FATIGUE)
                    + " attr=" + format(getBlockBreakSpeedAttribute(player)));
        }
    }

    /**
     * HIGHEST priority lets a violation cancel the break before MONITOR listeners see it.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        if (!config.isFastBreakAEnabled()) {
            return;
        }

        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();

        if (shouldIgnorePlayer(player)) {
            breakData.remove(uuid);
            return;
        }

        Block block = event.getBlock();
        // remove rather than get, so each start is judged by at most one break.
        BreakData data = breakData.remove(uuid);
        if (data == null || !data.matches(block)) {
            return;
        }

        // A tool switch during breaking changes the real speed, so such breaks are skipped rather
        // than judged.
        if (!isSameBreakingTool(data.tool(), player.getInventory().getItemInMainHand())) {
            if (config.isFastBreakADebugMode()) {
                debug(player, "ignored tool change block=" + block.getType()
                        + " startedTool=" + formatTool(data.tool())
                        + " currentTool=" + formatTool(player.getInventory().getItemInMainHand()));
            }
            return;
        }

        long elapsedTicks = currentTick.get() - data.startTick();
        long elapsedMillis = System.currentTimeMillis() - data.startMillis();

        // Negative elapsed values, such as after the wall clock moves backwards, are not judged.
        if (elapsedTicks < 0 || elapsedMillis < 0) {
            return;
        }

        BreakEstimate currentEstimate = estimateBreak(block, player);
        long expectedTicks = data.expectedTicks();
        long expectedMillis = data.expectedMillis();
        double breakSpeed = data.breakSpeed();

        // The lower of the start and break-time estimates is used, so a speed boost gained while
        // breaking, such as Haste applied mid-dig, shortens the expectation instead of producing a
        // false flag.
        if (currentEstimate != null && currentEstimate.expectedTicks() < expectedTicks) {
            expectedTicks = currentEstimate.expectedTicks();
            expectedMillis = currentEstimate.expectedMillis();
            breakSpeed = currentEstimate.breakSpeed();
        }

        // The minimum is checked again because the break-time estimate may have dropped below it.
        if (expectedTicks < config.getFastBreakAMinCheckTicks()) {
            return;
        }

        // Negative tolerances from config are raised to zero.
        int tickTolerance = Math.max(0, config.getFastBreakATickTolerance());
        long millisTolerance = Math.max(0L, config.getFastBreakAMillisTolerance());

        // Both clocks must be short; e.g. expected 20 ticks and 1000 ms with tolerances 2 and 100:
        // elapsed 15 ticks and 800 ms gives 17<20 and 900<1000 and flags, while 19 ticks gives 21,
        // which is not below 20, so no flag.
        boolean tooFewTicks = elapsedTicks + tickTolerance < expectedTicks;
        boolean tooFewMillis = elapsedMillis + millisTolerance < expectedMillis;

        if (tooFewTicks && tooFewMillis) {
            handleViolation(player, event, data, elapsedTicks, elapsedMillis, expectedTicks, expectedMillis, breakSpeed);
            return;
        }

        if (config.isFastBreakADebugMode()) {
            debug(player, "ok block=" + data.blockType()
                    + " tool=" + formatTool(data.tool())
                    + " elapsedTicks=" + elapsedTicks
                    + " expectedTicks=" + expectedTicks
                    + " elapsedMs=" + elapsedMillis
                    + " expectedMs=" + expectedMillis);
        }
    }

    @EventHandler
    public void onBlockDamageAbort(BlockDamageAbortEvent event) {
        BreakData data = breakData.get(event.getPlayer().getUniqueId());
        if (data != null && data.matches(event.getBlock())) {
            // The two-argument remove deletes only while the key still maps to this snapshot, so a
            // newer start stored meanwhile survives.
            breakData.remove(event.getPlayer().getUniqueId(), data);
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        breakData.remove(event.getPlayer().getUniqueId());
    }

    /**
     * Returns null for air, for blocks with negative hardness (unbreakable) and for a break speed
     * that is not finite or not positive.
     */
    private BreakEstimate estimateBreak(Block block, Player player) {
        Material type = block.getType();
        float hardness = type.getHardness();
        if (type.isAir() || hardness < 0.0f) {
            return null;
        }

        // Bukkit returns the breaking progress made per tick, with the block breaking when the
        // total reaches 1.0, and includes tools, effects and enchantments.
        double breakSpeed = block.getBreakSpeed(player);
        if (!Double.isFinite(breakSpeed) || breakSpeed <= 0.0D) {
            return null;
        }

        // E.g. speed 0.03 gives 1/0.03 = 33.3, which rounds up to 34 ticks; the floor of one tick
        // covers speeds of 1.0 and above.
        long expectedTicks = Math.max(1L, (long) Math.ceil(1.0D / breakSpeed));
        // 50 ms per tick is the nominal 20 TPS rate.
        long expectedMillis = expectedTicks * 50L;
        boolean preferredTool = block.isPreferredTool(player.getInventory().getItemInMainHand());

        return new BreakEstimate(breakSpeed, expectedTicks, expectedMillis, hardness, preferredTool);
    }

    private void handleViolation(Player player, BlockBreakEvent event, BreakData data,
                                 long elapsedTicks, long elapsedMillis, long expectedTicks,
                                 long expectedMillis, double breakSpeed) {
        int vl = alerts.reportViolation(player.getName(), CHECK_NAME);

        if (config.isFastBreakACancelEvent()) {
            event.setCancelled(true);
        }

        if (config.isFastBreakADebugMode()) {
            debug(player, "failed block=" + data.blockType()
                    + " tool=" + formatTool(data.tool())
                    + " preferred=" + data.preferredTool()
                    + " hardness=" + format(data.hardness())
                    + " speed=" + format(breakSpeed)
                    + " elapsedTicks=" + elapsedTicks
                    + " expectedTicks=" + expectedTicks
                    + " elapsedMs=" + elapsedMillis
                    + " expectedMs=" + expectedMillis
                    + " haste=" + formatEffect(player, PotionEffectType.HASTE)
                    + " fatigue=" + formatEffect(player, PotionEffectType.MINING_FATIGUE)
                    + " attr=" + format(getBlockBreakSpeedAttribute(player))
                    + " vl=" + vl);
        }

        if (vl >= config.getMaxFastBreakAAlerts()) {
            String cmd = config.getFastBreakACommand();
            alerts.executePunishment(player.getName(), CHECK_NAME, cmd);
            discordHook.sendPunishmentCommand(player.getName(), cmd);
        }
    }

    private boolean shouldIgnorePlayer(Player player) {
        if (PermissionBypass.hasBypass(player)) {
            return true;
        }

        if (player.hasPermission("duckyac.bypass.fastbreak-a")) {
            return true;
        }

        // The wildcard is checked as a literal permission node.
        if (player.hasPermission("duckyac.bypass.fastbreak.*")) {
            return true;
        }

        GameMode gameMode = player.getGameMode();
        // Creative and spectator players are skipped.
        if (gameMode == GameMode.CREATIVE || gameMode == GameMode.SPECTATOR) {
            return true;
        }

        // Negated: returns true, meaning ignore, when the TPS gate does not allow this check.
        return !config.isCheckTpsAllowed("fast-break-a");
    }

    /**
     * Compares only material and the enchantment map. A null stack counts as AIR with no
     * enchantments, and durability or other item data is not compared.
     */
    private boolean isSameBreakingTool(ItemStack startedTool, ItemStack currentTool) {
        Material startedType = itemType(startedTool);
        Material currentType = itemType(currentTool);
        if (startedType != currentType) {
            return false;
        }

        Map<Enchantment, Integer> startedEnchantments = startedTool == null ? Map.of() : startedTool.getEnchantments();
        Map<Enchantment, Integer> currentEnchantments = currentTool == null ? Map.of() : currentTool.getEnchantments();
        return startedEnchantments.equals(currentEnchantments);
    }

    private Material itemType(ItemStack item) {
        return item == null ? Material.AIR : item.getType();
    }

    private ItemStack cloneItem(ItemStack item) {
        return item == null || item.getType() == Material.AIR ? null : item.clone();
    }

    private void updateTick() {
        currentTick.incrementAndGet();
    }

    private void cleanupExpiredStarts() {
        long now = System.currentTimeMillis();
        // Configured expiry values below one second are raised to 1000 ms.
        long expireMillis = Math.max(1000L, config.getFastBreakAStartExpireMillis());
        breakData.entrySet().removeIf(entry -> now - entry.getValue().startMillis() > expireMillis);
    }

    private double getBlockBreakSpeedAttribute(Player player) {
        AttributeInstance attribute = player.getAttribute(Attribute.PLAYER_BLOCK_BREAK_SPEED);
        // Falls back to 1.0 when the player has no such attribute; the value is only used in debug
        // output.
        return attribute == null ? 1.0D : attribute.getValue();
    }

    private String formatEffect(Player player, PotionEffectType type) {
        PotionEffect effect = player.getPotionEffect(type);
        // Amplifiers start at zero, so adding one gives the effect level shown in the log.
        return effect == null ? "none" : String.valueOf(effect.getAmplifier() + 1);
    }

    private String formatTool(ItemStack item) {
        if (item == null || item.getType() == Material.AIR) {
            return "HAND";
        }

        String enchantments = formatEnchantments(item);
        return enchantments.isEmpty() ? item.getType().name() : item.getType().name() + "[" + enchantments + "]";
    }

    private String formatEnchantments(ItemStack item) {
        if (item == null || item.getEnchantments().isEmpty()) {
            return "";
        }

        List<String> parts = new ArrayList<>();
        for (Map.Entry<Enchantment, Integer> entry : item.getEnchantments().entrySet()) {
            // Uses the key part of the enchantment's namespaced key and its level, e.g.
            // "efficiency=5".
            parts.add(entry.getKey().getKey().getKey() + "=" + entry.getValue());
        }
        // Sorting makes the text independent of the map's iteration order.
        parts.sort(String.CASE_INSENSITIVE_ORDER);
        return String.join(",", parts);
    }

    private String format(double value) {
        // Locale.ROOT fixes the decimal separator as a dot whatever the server locale.
        return String.format(Locale.ROOT, "%.3f", value);
    }

    private void debug(Player player, String message) {
        plugin.getLogger().info("[DuckyAC] (FastBreakA Debug) " + player.getName() + " " + message);
    }

    /**
     * Result of one estimateBreak call; expectedMillis is always expectedTicks times 50.
     */
    private record BreakEstimate(double breakSpeed,
                                 long expectedTicks,
                                 long expectedMillis,
                                 float hardness,
                                 boolean preferredTool) {
    }

    /**
     * Start snapshot stored by onBlockDamage and consumed by onBlockBreak, onBlockDamageAbort or
     * the expiry task.
     */
    private record BreakData(UUID worldId,
                             int x,
                             int y,
                             int z,
                             Material blockType,
                             ItemStack tool,
                             double breakSpeed,
                             long expectedTicks,
                             long expectedMillis,
                             float hardness,
                             boolean preferredTool,
                             long startTick,
                             long startMillis) {

        /**
         * A block at the same coordinates that has since become a different material does not
         * match, so it is not judged.
         */
        private boolean matches(Block block) {
            return worldId.equals(block.getWorld().getUID())
                    && x == block.getX()
                    && y == block.getY()
                    && z == block.getZ()
                    && blockType == block.getType();
        }
    }
}
