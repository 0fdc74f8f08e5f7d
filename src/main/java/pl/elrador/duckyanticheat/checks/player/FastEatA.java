/*
 * Flags players who finish eating or drinking sooner than the configured minimum. A use-item or
 * block-placement packet records when a consumable starts being used. On the main thread, the
 * start's wall-clock time, the plugin's own tick count and a copy of the held item go into
 * per-player state. When Bukkit fires the consume event, that start is compared with the current
 * time and tick count. A result below either configured minimum raises the violation level, which
 * can trigger alerts and a punishment command. Three repeating tasks advance the tick counter,
 * decay violation levels and expire stale starts, and entries are dropped once they hold no active
 * use and no violations.
 */
package pl.elrador.duckyanticheat.checks.player;

import com.github.retrooper.packetevents.event.PacketListenerAbstract;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.protocol.player.InteractionHand;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerBlockPlacement;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientUseItem;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

import pl.elrador.duckyanticheat.Main;
import pl.elrador.duckyanticheat.utils.DiscordHook;
import pl.elrador.duckyanticheat.utils.PermissionBypass;
import pl.elrador.duckyanticheat.utils.ServerTps;
import pl.elrador.duckyanticheat.utils.ViolationAlerts;
import pl.elrador.duckyanticheat.utils.managers.ConfigManager;

public class FastEatA extends PacketListenerAbstract implements Listener {

    private static final String CHECK_NAME = "FastEatA";
    private static final String ALERT_TITLE = "FastEatA";
    /**
     * Lower bound for how long a recorded start may wait for its consume event before
     * cleanupExpiredStarts discards it.
     */
    private static final long MIN_START_EXPIRE_MILLIS = 8_000L;

    private final Main plugin;
    private final ViolationAlerts violationAlerts;
    private final DiscordHook discordHook;
    private final ConfigManager config;

    /**
     * Shared by the packet thread (through runSync), event handlers and scheduled tasks; each
     * mutation of an entry happens on the main thread.
     */
    private final ConcurrentHashMap<UUID, PlayerData> playerData = new ConcurrentHashMap<>();
    /**
     * Incremented once per server tick by updateTick; it is atomic because onPacketReceive reads
     * it off the main thread.
     */
    private final AtomicLong currentTick = new AtomicLong();

    public FastEatA(Main plugin, ViolationAlerts violationAlerts, DiscordHook discordHook, ConfigManager config) {
        this.plugin = plugin;
        this.violationAlerts = violationAlerts;
        this.discordHook = discordHook;
        this.config = config;

        Bukkit.getPluginManager().registerEvents(this, plugin);

        Bukkit.getScheduler().runTaskTimer(plugin, this::updateTick, 1L, 1L);
        // The decay period is read from config once, here, so changing it later has no effect
        // until a new instance is built.
        Bukkit.getScheduler().runTaskTimer(plugin, this::decayViolationLevels, getDecayPeriodTicks(), getDecayPeriodTicks());
        Bukkit.getScheduler().runTaskTimer(plugin, this::cleanupExpiredStarts, 100L, 100L);
    }

    @Override
    public void onPacketReceive(@NotNull PacketReceiveEvent event) {
        if (!config.isFastEatAEnabled()) {
            return;
        }

        if (!config.isCheckTpsAllowed("fast-eat-a")) {
            return;
        }

        PacketTypeCommon type = event.getPacketType();

        if (type != PacketType.Play.Client.USE_ITEM
                && type != PacketType.Play.Client.PLAYER_BLOCK_PLACEMENT) {
            return;
        }

        if (!(event.getPlayer() instanceof Player player)) {
            return;
        }

        // Both start markers are taken on the packet thread before the hop to the main thread, so
        // any scheduling delay counts toward the measured eating time.
        long timestamp = System.currentTimeMillis();
        long startTick = currentTick.get();
        InteractionHand hand = readInteractionHand(event, type);

        // Inventory reads and player state must happen on the main thread, so the rest of the work
        // is handed to runSync.
        runSync(() -> recordUseStart(player, hand, timestamp, startTick));
    }

    @EventHandler(ignoreCancelled = true)
    public void onItemConsume(PlayerItemConsumeEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();

        PlayerData data = playerData.get(uuid);

        if (data == null || !data.hasActiveUse()) {
            return;
        }

        ItemStack consumedItem = event.getItem();

        long startedAtMillis = data.startTimestampMillis;
        long startedAtTick = data.startTick;
        ItemStack startedItem = data.usedItem;

        // The start is cleared before any early return so one start can never be matched to a
        // later consume event.
        data.clearActiveUse();

        if (!config.isFastEatAEnabled()) {
            return;
        }

        if (shouldIgnorePlayer(player)) {
            return;
        }

        if (!isConsumable(consumedItem)) {
            return;
        }

        // A consume of a different item than the one recorded at start is ignored rather than
        // timed against the wrong start.
        if (!isSameConsumedItem(startedItem, consumedItem)) {
            return;
        }

        long elapsedMillis = System.currentTimeMillis() - startedAtMillis;
        long elapsedTicks = currentTick.get() - startedAtTick;

        // A negative difference means the clock moved backwards or the counter was out of step, so
        // the sample is skipped.
        if (elapsedMillis < 0 || elapsedTicks < 0) {
            return;
        }

        // Either shortfall alone is enough: with a 30-tick minimum, a consume after 20 ticks is
        // flagged even if the milliseconds pass.
        boolean tooFewTicks = elapsedTicks < config.getFastEatAMinTicks();
        boolean tooFewMillis = elapsedMillis < config.getFastEatAMinMillis();

        if (!tooFewTicks && !tooFewMillis) {
            if (config.isFastEatADebugMode()) {
                plugin.getLogger().info(
                        "[DuckyAC] (FastEatA Debug) " + player.getName() + " consumed normally: "
                                + "ticks=" + elapsedTicks
                                + " ms=" + elapsedMillis
                                + " tps=" + String.format("%.2f", ServerTps.getCurrentTps())
                );
            }

            return;
        }

        handleViolation(player, data, elapsedTicks, elapsedMillis);
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        playerData.remove(event.getPlayer().getUniqueId());
    }

    /**
     * Reports with the current level, or 0 if the player has no entry. The console gets one line
     * with newlines flattened, and staff with the alerts permission get a coloured multi-line
     * message.
     */
    public void fail(Player player, String debug) {
        PlayerData data = playerData.get(player.getUniqueId());
        int vl = data == null ? 0 : data.violationLevel;

        String body = ALERT_TITLE + "\n"
                + debug + "\n"
                + "vl=" + vl;

        Bukkit.getConsoleSender().sendMessage(
                "[DuckyAC] " + player.getName() + " failed " + body.replace("\n", " ")
        );

        String staffMessage = ChatColor.LIGHT_PURPLE + ALERT_TITLE + "\n"
                + ChatColor.GRAY + debug + "\n"
                + ChatColor.GRAY + "vl=" + vl;

        for (Player staff : Bukkit.getOnlinePlayers()) {
            if (staff.hasPermission("duckyac.alerts")) {
                staff.sendMessage(staffMessage);
            }
        }

        // A Discord failure is logged and swallowed so it cannot stop the check from finishing.
        try {
            discordHook.sendViolationAlert(player.getName(), ALERT_TITLE, vl);
        } catch (Exception ex) {
            plugin.getLogger().warning("[DuckyAC] Failed to send FastEatA Discord alert: " + ex.getMessage());
        }
    }

    private InteractionHand readInteractionHand(PacketReceiveEvent event, PacketTypeCommon type) {
        if (type == PacketType.Play.Client.USE_ITEM) {
            return new WrapperPlayClientUseItem(event).getHand();
        }

        return new WrapperPlayClientPlayerBlockPlacement(event).getHand();
    }

    /**
     * Runs inline when already on the main thread, otherwise defers the task to the next server
     * tick.
     */
    private void runSync(Runnable runnable) {
        if (Bukkit.isPrimaryThread()) {
            runnable.run();
            return;
        }

        Bukkit.getScheduler().runTask(plugin, runnable);
    }

    private void recordUseStart(Player player, InteractionHand hand, long timestampMillis, long startTick) {
        // The deferred task can run after the player has left, so it exits before creating an
        // entry for them.
        if (!player.isOnline()) {
            return;
        }

        if (shouldIgnorePlayer(player)) {
            return;
        }

        ItemStack item = getItemInHand(player, hand);

        if (!isConsumable(item)) {
            return;
        }

        // Replaces any earlier unfinished start, so only the most recent use is timed.
        PlayerData data = playerData.computeIfAbsent(player.getUniqueId(), PlayerData::new);
        data.start(timestampMillis, startTick, item);

        if (config.isFastEatADebugMode()) {
            plugin.getLogger().info(
                    "[DuckyAC] (FastEatA Debug) " + player.getName()
                            + " started using " + item.getType()
                            + " tick=" + startTick
                            + " tps=" + String.format("%.2f", ServerTps.getCurrentTps())
            );
        }
    }

    private ItemStack getItemInHand(Player player, InteractionHand hand) {
        if (hand == InteractionHand.OFF_HAND) {
            return player.getInventory().getItemInOffHand();
        }

        return player.getInventory().getItemInMainHand();
    }

    private boolean shouldIgnorePlayer(Player player) {
        if (PermissionBypass.hasBypass(player)) {
            return true;
        }

        if (player.hasPermission("duckyac.bypass.fasteat-a")) {
            return true;
        }

        // This is an exact permission string and is checked as given, alongside the general bypass
        // and the check-specific node.
        if (player.hasPermission("duckyac.bypass.fasteat.*")) {
            return true;
        }

        GameMode gameMode = player.getGameMode();

        if (gameMode == GameMode.CREATIVE || gameMode == GameMode.SPECTATOR) {
            return true;
        }

        return !config.isCheckTpsAllowed("fast-eat-a");
    }

    private boolean isConsumable(ItemStack item) {
        if (item == null || item.getType() == Material.AIR) {
            return false;
        }

        Material type = item.getType();

        // Golden apples and potions are listed in addition to edible materials.
        return type.isEdible()
                || type == Material.GOLDEN_APPLE
                || type == Material.ENCHANTED_GOLDEN_APPLE
                || type == Material.POTION;
    }

    private boolean isSameConsumedItem(ItemStack startedItem, ItemStack consumedItem) {
        if (startedItem == null || consumedItem == null) {
            return false;
        }

        if (startedItem.getType() != consumedItem.getType()) {
            return false;
        }

        // isSimilar compares the item meta but not the stack amount, so the count drop from eating
        // does not break the match.
        return startedItem.isSimilar(consumedItem);
    }

    private void handleViolation(Player player, PlayerData data, long elapsedTicks, long elapsedMillis) {
        int vl = data.incrementViolationLevel();

        String debug =
                "ticks=" + elapsedTicks + "\n"
                        + "ms=" + elapsedMillis;

        if (config.isFastEatADebugMode()) {
            plugin.getLogger().info(
                    "[DuckyAC] (FastEatA Debug) " + player.getName()
                            + " fast ate: ticks=" + elapsedTicks
                            + " ms=" + elapsedMillis
                            + " vl=" + vl
                            + " minTps=" + String.format("%.2f", config.getCheckMinTps("fast-eat-a"))
            );
        }

        // Alerting and punishing use separate thresholds, so both can fire on the same violation.
        if (vl >= config.getFastEatAAlertVl()) {
            fail(player, debug);
        }

        if (vl >= config.getMaxFastEatAAlerts()) {
            executePunishment(player, data);
        }
    }

    private void executePunishment(Player player, PlayerData data) {
        String command = config.getFastEatACommand();

        // With no command configured nothing runs and the level is not reset, so alerts keep
        // firing at every later violation.
        if (command == null || command.trim().isEmpty()) {
            return;
        }

        violationAlerts.executePunishment(player.getName(), CHECK_NAME, command);
        discordHook.sendPunishmentCommand(player.getName(), command);

        // The reset happens only after a command was dispatched, so the player must build up the
        // full count again.
        data.violationLevel = 0;
    }

    private void updateTick() {
        currentTick.incrementAndGet();
    }

    /**
     * Lowers each level by one per period. An entry is removed only when it has no pending start,
     * and the two-argument remove skips it if the map now holds a different object for that
     * player.
     */
    private void decayViolationLevels() {
        for (Map.Entry<UUID, PlayerData> entry : playerData.entrySet()) {
            PlayerData data = entry.getValue();

            if (data.violationLevel > 0) {
                data.violationLevel--;
            }

            if (!data.hasActiveUse() && data.violationLevel <= 0) {
                playerData.remove(entry.getKey(), data);
            }
        }
    }

    private void cleanupExpiredStarts() {
        long now = System.currentTimeMillis();
        // The wait allowed is the configured minimum plus five seconds, but never under eight
        // seconds: a 1500 ms minimum gives 8000 ms and a 4000 ms minimum gives 9000 ms.
        long expireMillis = Math.max(
                MIN_START_EXPIRE_MILLIS,
                config.getFastEatAMinMillis() + 5_000L
        );

        for (Map.Entry<UUID, PlayerData> entry : playerData.entrySet()) {
            PlayerData data = entry.getValue();

            if (data.hasActiveUse() && now - data.startTimestampMillis > expireMillis) {
                data.clearActiveUse();
            }

            if (!data.hasActiveUse() && data.violationLevel <= 0) {
                playerData.remove(entry.getKey(), data);
            }
        }
    }

    private long getDecayPeriodTicks() {
        // A configured value below 1 is treated as one second, so 0 gives 20 ticks and 5 gives 100
        // ticks.
        return Math.max(1L, config.getFastEatAVlDecaySeconds()) * 20L;
    }

    private static final class PlayerData {

        private final UUID uuid;
        private long startTimestampMillis;
        private long startTick;
        private ItemStack usedItem;
        private int violationLevel;

        private PlayerData(UUID uuid) {
            this.uuid = uuid;
        }

        /**
         * The item is cloned so later changes to the stack in the player's hand do not alter the
         * recorded one.
         */
        private void start(long timestampMillis, long tick, ItemStack item) {
            this.startTimestampMillis = timestampMillis;
            this.startTick = tick;
            this.usedItem = item.clone();
        }

        /**
         * A zero timestamp is the cleared marker, so an active use needs both a stored item and a
         * positive start time.
         */
        private boolean hasActiveUse() {
            return usedItem != null && startTimestampMillis > 0;
        }

        private void clearActiveUse() {
            this.startTimestampMillis = 0;
            this.startTick = 0;
            this.usedItem = null;
        }

        private int incrementViolationLevel() {
            return ++violationLevel;
        }
    }
}
