/*
 * reportViolation updates the level for a player and check under this object's lock and returns
 * it. After the lock it fires DuckyViolationEvent and messages the console, staff holding
 * duckyac.alerts, and Discord. executePunishment is a separate call that runs a console command on
 * the server thread. Reporting and clearing write the two maps together under the lock, while the
 * count and snapshot getters read without it.
 */
package pl.elrador.duckyanticheat.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

import pl.elrador.duckyanticheat.Main;
import pl.elrador.duckyanticheat.api.event.DuckyPunishmentEvent;
import pl.elrador.duckyanticheat.api.event.DuckyViolationEvent;
import pl.elrador.duckyanticheat.model.ViolationKey;
import pl.elrador.duckyanticheat.utils.managers.ConfigManager;

/**
 * Keeps a violation level per player and check, alerts staff, the console and Discord, and runs punishments.
 */
public final class ViolationAlerts {

    private final Main plugin;
    private final ConfigManager config;
    private final DiscordHook discordHook;

    /**
     * Current level per key; lastViolationTimes holds the time of the same key's last report in
     * epoch milliseconds.
     */
    private final Map<ViolationKey, Integer> violations = new ConcurrentHashMap<>();
    private final Map<ViolationKey, Long> lastViolationTimes = new ConcurrentHashMap<>();

    public ViolationAlerts(Main plugin, ConfigManager config, DiscordHook discordHook) {
        this.plugin = plugin;
        this.config = config;
        this.discordHook = discordHook;
    }

    public int reportViolation(String playerName, String checkType) {
        return reportViolation(playerName, checkType, 1);
    }

    public int reportViolation(String playerName, String checkType, int amount) {
        ViolationKey key = new ViolationKey(playerName, checkType);
        long now = System.currentTimeMillis();
        // The default of 300 seconds becomes 300000 ms.
        long timeoutMillis = config.getAlertTimeoutSeconds() * 1000L;

        int level;
        // The lock makes reading the old level and time and writing both maps one step, which the
        // concurrent maps alone would not do, so two simultaneous reports cannot both build on the
        // same old level.
        synchronized (this) {
            Long last = lastViolationTimes.get(key);
            boolean expired = last == null || now - last > timeoutMillis;
            // A report that comes more than the timeout after the previous one restarts at amount.
            // With a 300 s timeout and amount 1, reports at 0 s and 100 s give levels 1 and 2, and
            // a report at 500 s (400 s after the last) gives 1 again. The gap is measured from the
            // last report, so steady reports keep adding up.
            level = expired ? amount : violations.getOrDefault(key, 0) + amount;
            violations.put(key, level);
            lastViolationTimes.put(key, now);
        }

        Bukkit.getPluginManager().callEvent(
                new DuckyViolationEvent(playerName, checkType, level, now, !Bukkit.isPrimaryThread()));

        Bukkit.getConsoleSender().sendMessage("[DuckyAC] " + playerName + " failed " + checkType + " vl=" + level);

        String staffMessage = ChatColor.LIGHT_PURPLE + checkType + "\n"
                + ChatColor.GRAY + playerName + "\n"
                + ChatColor.GRAY + "vl=" + level;
        // Every online player holding duckyac.alerts gets the same three-line message.
        for (Player staff : Bukkit.getOnlinePlayers()) {
            if (staff.hasPermission("duckyac.alerts")) {
                staff.sendMessage(staffMessage);
            }
        }

        discordHook.sendViolationAlert(playerName, checkType, level);
        return level;
    }

    /**
     * Returns false only for a null or blank command; true means the command was run or scheduled,
     * not that it succeeded.
     */
    public boolean executePunishment(String playerName, String checkType, String command) {
        if (command == null || command.trim().isEmpty()) {
            return false;
        }

        String filled = command.replace("%player%", playerName);
        Runnable punish = () -> {
            Bukkit.getPluginManager().callEvent(
                    new DuckyPunishmentEvent(playerName, checkType, filled, System.currentTimeMillis(), false));
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), filled);
        };

        // The event and the dispatch both happen on the server thread: they run at once when
        // called there, and are queued with runTask from any other thread, so the event can be
        // built with its async flag false.
        if (Bukkit.isPrimaryThread()) {
            punish.run();
        } else {
            Bukkit.getScheduler().runTask(plugin, punish);
        }
        return true;
    }

    public int getViolationCount(String playerName, String checkType) {
        // Returns the stored level even when its timeout has passed, because the reset happens
        // only at the next reportViolation.
        return violations.getOrDefault(new ViolationKey(playerName, checkType), 0);
    }

    public Map<ViolationKey, Integer> getViolationSnapshot() {
        // The copies are immutable and taken without the lock, so the two snapshots may come from
        // slightly different moments.
        return Map.copyOf(violations);
    }

    public Map<ViolationKey, Long> getLastViolationTimeSnapshot() {
        return Map.copyOf(lastViolationTimes);
    }

    public synchronized void clearPlayerViolations(String playerName) {
        // Removes entries for every check type whose stored name matches ignoring case.
        violations.keySet().removeIf(key -> key.getPlayerName().equalsIgnoreCase(playerName));
        lastViolationTimes.keySet().removeIf(key -> key.getPlayerName().equalsIgnoreCase(playerName));
    }

    public synchronized void clearViolation(String playerName, String checkType) {
        ViolationKey key = new ViolationKey(playerName, checkType);
        violations.remove(key);
        lastViolationTimes.remove(key);
    }

    public synchronized void clearAllViolations() {
        violations.clear();
        lastViolationTimes.clear();
    }
}
