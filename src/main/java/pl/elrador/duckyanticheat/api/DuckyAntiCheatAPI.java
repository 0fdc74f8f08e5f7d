/*
 * Contract that other plugins use to read and change the anti-cheat's state. It covers four areas:
 * looking up registered checks as CheckInfo values and their per-check settings, registering and
 * removing external checks, reading and reporting per-player violation levels, and triggering
 * punishment or clearing violations. Player data comes back either as single values or as
 * PlayerViolationProfile and ViolationInfo objects. Almost every per-player method has two
 * overloads, one keyed by player name and one by a Bukkit Player. Callers get an implementation
 * through DuckyAntiCheatProvider, which reads it from Bukkit's services manager.
 */
package pl.elrador.duckyanticheat.api;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.bukkit.entity.Player;

public interface DuckyAntiCheatAPI {

    String getPluginName();

    String getPluginVersion();

    boolean isPluginEnabled();

    boolean isApiReady();

    List<CheckInfo> getChecks();

    List<CheckInfo> getChecks(CheckCategory category);

    List<CheckInfo> getEnabledChecks();

    List<CheckInfo> getDisabledChecks();

    Map<CheckCategory, List<CheckInfo>> getChecksByCategory();

    List<String> getCheckIds();

    int getCheckCount();

    /**
     * Takes a check name rather than an id and returns an Optional id, which callers can then pass
     * to the id-based methods below.
     */
    Optional<String> resolveCheckId(String checkName);

    Optional<CheckInfo> getCheck(String checkId);

    boolean isKnownCheck(String checkId);

    boolean isExternalCheck(String checkId);

    /**
     * Two registration forms: one builds the check from id, display name, category and config
     * path, and the other accepts a prepared CheckInfo.
     */
    boolean registerExternalCheck(
            String id,
            String displayName,
            CheckCategory category,
            String configPath
    );

    boolean registerExternalCheck(CheckInfo checkInfo);

    boolean unregisterExternalCheck(String checkId);

    boolean isCheckEnabled(String checkId);

    boolean isCheckDebugEnabled(String checkId);

    boolean shouldCheckCancelEvent(String checkId);

    int getMaxAlerts(String checkId);

    String getPunishmentCommand(String checkId);

    Map<String, Object> getCheckSettings(String checkId);

    /**
     * Settings are addressed by check id plus key; each typed getter below takes a default value
     * of its own type.
     */
    Optional<Object> getCheckSetting(String checkId, String key);

    String getCheckString(String checkId, String key, String defaultValue);

    int getCheckInt(String checkId, String key, int defaultValue);

    long getCheckLong(String checkId, String key, long defaultValue);

    double getCheckDouble(String checkId, String key, double defaultValue);

    boolean getCheckBoolean(String checkId, String key, boolean defaultValue);

    /**
     * Levels are int values and last-violation times are long milliseconds, each addressed by
     * player and check id.
     */
    int getViolationLevel(String playerName, String checkId);

    int getViolationLevel(Player player, String checkId);

    long getLastViolationTimeMillis(String playerName, String checkId);

    long getLastViolationTimeMillis(Player player, String checkId);

    Map<String, Integer> getViolations(String playerName);

    Map<String, Integer> getViolations(Player player);

    Map<String, Map<String, Integer>> getAllViolations();

    PlayerViolationProfile getPlayerProfile(String playerName);

    PlayerViolationProfile getPlayerProfile(Player player);

    int getTotalViolationLevel(String playerName);

    int getTotalViolationLevel(Player player);

    boolean hasViolations(String playerName);

    boolean hasViolations(Player player);

    Optional<ViolationInfo> getHighestViolation(String playerName);

    Optional<ViolationInfo> getHighestViolation(Player player);

    /**
     * Unlike the overloads above, this form and getTopViolations take no player and so span all
     * players.
     */
    Optional<ViolationInfo> getHighestViolation();

    List<ViolationInfo> getTopViolations(int limit);

    List<ViolationInfo> getViolationSnapshot();

    /**
     * Two-argument forms leave out the level that the three-argument forms accept; each returns an
     * int.
     */
    int reportViolation(String playerName, String checkId);

    int reportViolation(Player player, String checkId);

    int reportViolation(String playerName, String checkId, int level);

    int reportViolation(Player player, String checkId, int level);

    boolean punish(String playerName, String checkId);

    boolean punish(Player player, String checkId);

    /**
     * These overloads take a check name alongside the check id.
     */
    boolean punish(String playerName, String checkId, String checkName);

    boolean punish(Player player, String checkId, String checkName);

    void clearViolations(String playerName);

    void clearViolations(Player player);

    void clearViolation(String playerName, String checkId);

    void clearViolation(Player player, String checkId);

    void clearAllViolations();

    boolean hasBypass(Player player);

    int getAlertTimeoutSeconds();
}
