/*
 * Exposes the anti-cheat's check catalogue, per-check configuration and violation data to other
 * plugins through one facade. Checks come from a fixed built-in list plus a lock-guarded map of
 * externally registered ones, and any id, display name or config path is folded by normalize and
 * resolved through findCheck, which prefers built-ins. Check flags are read live from the plugin
 * config on every call by toInfo, falling back to each definition's defaults. Violation queries
 * and changes are delegated to ViolationAlerts; every call that names a check first maps it to its
 * declared id, and results are handed out as unmodifiable copies.
 */
package pl.elrador.duckyanticheat.api.internal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

import pl.elrador.duckyanticheat.Main;
import pl.elrador.duckyanticheat.api.CheckCategory;
import pl.elrador.duckyanticheat.api.CheckInfo;
import pl.elrador.duckyanticheat.api.DuckyAntiCheatAPI;
import pl.elrador.duckyanticheat.api.PlayerViolationProfile;
import pl.elrador.duckyanticheat.api.ViolationInfo;
import pl.elrador.duckyanticheat.model.ViolationKey;
import pl.elrador.duckyanticheat.utils.PermissionBypass;
import pl.elrador.duckyanticheat.utils.ViolationAlerts;
import pl.elrador.duckyanticheat.utils.managers.ConfigManager;

public final class DuckyAntiCheatApiImpl implements DuckyAntiCheatAPI {

    /**
     * Orders violations with the highest level first, then the most recent time, then player name
     * and check id case-insensitively as tie-breakers. For example, levels 5 and 3 put the 5
     * first; two entries at level 5 with times 2000 and 1000 put the 2000 one first.
     */
    private static final Comparator<ViolationInfo> VIOLATION_PRIORITY = Comparator
            .comparingInt(ViolationInfo::getViolationLevel)
            .reversed()
            .thenComparing(Comparator.comparingLong(ViolationInfo::getLastViolationTimeMillis).reversed())
            .thenComparing(ViolationInfo::getPlayerName, String.CASE_INSENSITIVE_ORDER)
            .thenComparing(ViolationInfo::getCheckId, String.CASE_INSENSITIVE_ORDER);

    private final Main plugin;
    private final ConfigManager configManager;
    private final ViolationAlerts violationAlerts;
    /**
     * Field initializers run in textual order, so this list is built before the index on the next
     * line reads it; neither uses the constructor-set fields, so calling instance methods here is
     * independent of constructor arguments.
     */
    private final List<CheckDefinition> builtInChecks = createBuiltInChecks();
    /**
     * Immutable alias index for built-ins, read without locking because it never changes after
     * construction.
     */
    private final Map<String, CheckDefinition> builtInChecksByKey = indexChecks(builtInChecks);
    /**
     * External checks keyed by normalized id; insertion order makes snapshots list them in
     * registration order. Every read and write goes through externalCheckLock.
     */
    private final Map<String, CheckDefinition> externalChecksById = new LinkedHashMap<>();
    private final Object externalCheckLock = new Object();

    public DuckyAntiCheatApiImpl(Main plugin, ConfigManager configManager, ViolationAlerts violationAlerts) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.violationAlerts = violationAlerts;
    }

    @Override
    public String getPluginName() {
        return plugin.getDescription().getName();
    }

    @Override
    public String getPluginVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean isPluginEnabled() {
        return plugin.isEnabled();
    }

    @Override
    public boolean isApiReady() {
        // The null checks come first so a missing collaborator yields false instead of a
        // NullPointerException from plugin.isEnabled().
        return plugin != null && configManager != null && violationAlerts != null && plugin.isEnabled();
    }

    @Override
    public List<CheckInfo> getChecks() {
        // Built-ins come first in declaration order, then external checks in registration order,
        // each turned into a fresh CheckInfo with current config values.
        return toInfoList(getCheckDefinitionsSnapshot());
    }

    @Override
    public List<CheckInfo> getChecks(CheckCategory category) {
        // A null category yields an empty list rather than every check.
        if (category == null) {
            return Collections.emptyList();
        }

        List<CheckInfo> result = new ArrayList<>();
        for (CheckDefinition definition : getCheckDefinitionsSnapshot()) {
            if (definition.category() == category) {
                result.add(toInfo(definition));
            }
        }
        return Collections.unmodifiableList(result);
    }

    @Override
    public List<CheckInfo> getEnabledChecks() {
        List<CheckInfo> result = new ArrayList<>();
        // Goes through getChecks so each flag reflects the config as it is now, not at
        // registration time.
        for (CheckInfo check : getChecks()) {
            if (check.isEnabled()) {
                result.add(check);
            }
        }
        return Collections.unmodifiableList(result);
    }

    @Override
    public List<CheckInfo> getDisabledChecks() {
        List<CheckInfo> result = new ArrayList<>();
        for (CheckInfo check : getChecks()) {
            if (!check.isEnabled()) {
                result.add(check);
            }
        }
        return Collections.unmodifiableList(result);
    }

    @Override
    public Map<CheckCategory, List<CheckInfo>> getChecksByCategory() {
        // EnumMap iterates in the enum's declaration order; categories without any check are
        // simply absent rather than mapped to an empty list.
        Map<CheckCategory, List<CheckInfo>> grouped = new EnumMap<>(CheckCategory.class);
        for (CheckInfo check : getChecks()) {
            grouped.computeIfAbsent(check.getCategory(), ignored -> new ArrayList<>()).add(check);
        }

        // Inner lists are copied and wrapped after grouping so callers cannot change either the
        // map or any list in it.
        Map<CheckCategory, List<CheckInfo>> immutable = new EnumMap<>(CheckCategory.class);
        for (Map.Entry<CheckCategory, List<CheckInfo>> entry : grouped.entrySet()) {
            immutable.put(entry.getKey(), Collections.unmodifiableList(new ArrayList<>(entry.getValue())));
        }
        return Collections.unmodifiableMap(immutable);
    }

    @Override
    public List<String> getCheckIds() {
        List<String> ids = new ArrayList<>();
        for (CheckDefinition definition : getCheckDefinitionsSnapshot()) {
            ids.add(definition.id());
        }
        return Collections.unmodifiableList(ids);
    }

    @Override
    public int getCheckCount() {
        return getCheckDefinitionsSnapshot().size();
    }

    @Override
    public Optional<String> resolveCheckId(String checkId) {
        // Returns the declared spelling, e.g. "reach-a" or "Reach A" both resolve to "ReachA".
        CheckDefinition definition = findCheck(checkId);
        return definition == null ? Optional.empty() : Optional.of(definition.id());
    }

    @Override
    public Optional<CheckInfo> getCheck(String checkId) {
        CheckDefinition definition = findCheck(checkId);
        return definition == null ? Optional.empty() : Optional.of(toInfo(definition));
    }

    @Override
    public boolean isKnownCheck(String checkId) {
        return findCheck(checkId) != null;
    }

    @Override
    public boolean isExternalCheck(String checkId) {
        CheckDefinition definition = findCheck(checkId);
        return definition != null && definition.external();
    }

    @Override
    public boolean registerExternalCheck(String id, String displayName, CheckCategory category, String configPath) {
        // Builds a CheckInfo that is enabled, does not cancel events, has debug off, -1 max
        // alerts, no punishment command and is flagged external; missing category becomes CUSTOM.
        if (isBlank(id) || isBlank(displayName)) {
            return false;
        }
        CheckCategory safeCategory = category == null ? CheckCategory.CUSTOM : category;
        try {
            CheckInfo checkInfo = new CheckInfo(id, displayName, safeCategory, configPath, "", true, false, false, -1, "", true);
            // Any IllegalArgumentException from the CheckInfo constructor is turned into a false
            // result so callers see a rejection rather than an exception.
            return registerExternalCheck(checkInfo);
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    @Override
    public boolean registerExternalCheck(CheckInfo checkInfo) {
        if (checkInfo == null || isBlank(checkInfo.getId()) || isBlank(checkInfo.getDisplayName())) {
            return false;
        }

        // The CheckInfo's flags become the definition's defaults; if a config path is given, later
        // reads in toInfo let the config override them. External is forced to true whatever the
        // CheckInfo says.
        CheckDefinition definition = new CheckDefinition(
                checkInfo.getId(),
                checkInfo.getDisplayName(),
                checkInfo.getCategory() == null ? CheckCategory.CUSTOM : checkInfo.getCategory(),
                checkInfo.getConfigPath(),
                checkInfo.getDescription(),
                true,
                checkInfo.isEnabled(),
                checkInfo.isCancelEvent(),
                checkInfo.isDebug(),
                checkInfo.getMaxAlerts(),
                checkInfo.getPunishmentCommand()
        );

        // Built-ins are immutable, so this test needs no lock. Any of the three aliases clashing
        // with any built-in alias rejects the check, e.g. id "reach_a" normalizes to "reacha" and
        // collides with ReachA.
        if (hasBuiltInAliasCollision(definition)) {
            return false;
        }

        // The collision test and the insert share one synchronized block so two threads
        // registering clashing checks cannot both pass the test.
        synchronized (externalCheckLock) {
            if (hasExternalAliasCollision(definition)) {
                return false;
            }
            // The collision test compares against each existing id, so this put never replaces an
            // earlier external check.
            externalChecksById.put(normalize(definition.id()), definition);
            return true;
        }
    }

    @Override
    public boolean unregisterExternalCheck(String checkId) {
        // Any alias works here, not only the id; an input that normalizes to empty (null, blank or
        // punctuation only) is rejected at once.
        String normalized = normalize(checkId);
        if (normalized.isEmpty()) {
            return false;
        }

        synchronized (externalCheckLock) {
            String removedKey = null;
            // The map is keyed only by normalized id, so matching a display name or config path
            // needs a scan of the values; removal happens after the loop to avoid modifying the
            // map during iteration.
            for (Map.Entry<String, CheckDefinition> entry : externalChecksById.entrySet()) {
                if (matches(entry.getValue(), normalized)) {
                    removedKey = entry.getKey();
                    break;
                }
            }
            if (removedKey == null) {
                return false;
            }
            externalChecksById.remove(removedKey);
            return true;
        }
    }

    @Override
    public boolean isCheckEnabled(String checkId) {
        // Unknown checks report false; each of these getters builds a full CheckInfo and so reads
        // the config.
        return getCheck(checkId).map(CheckInfo::isEnabled).orElse(false);
    }

    @Override
    public boolean isCheckDebugEnabled(String checkId) {
        return getCheck(checkId).map(CheckInfo::isDebug).orElse(false);
    }

    @Override
    public boolean shouldCheckCancelEvent(String checkId) {
        return getCheck(checkId).map(CheckInfo::isCancelEvent).orElse(false);
    }

    @Override
    public int getMaxAlerts(String checkId) {
        // Unknown checks report -1, the same value built-ins use as their default.
        return getCheck(checkId).map(CheckInfo::getMaxAlerts).orElse(-1);
    }

    @Override
    public String getPunishmentCommand(String checkId) {
        return getCheck(checkId).map(CheckInfo::getPunishmentCommand).orElse("");
    }

    @Override
    public Map<String, Object> getCheckSettings(String checkId) {
        CheckDefinition definition = findCheck(checkId);
        // Unknown checks and checks without a config path both yield an empty map, as does a path
        // that has no section in the config.
        if (definition == null || isBlank(definition.configPath())) {
            return Collections.emptyMap();
        }

        ConfigurationSection section = plugin.getConfig().getConfigurationSection(definition.configPath());
        if (section == null) {
            return Collections.emptyMap();
        }

        Map<String, Object> copy = new LinkedHashMap<>();
        // Only direct keys are taken (getValues(false)); nested sections appear as unmodifiable
        // maps produced by copyConfigValue.
        for (Map.Entry<String, Object> entry : section.getValues(false).entrySet()) {
            copy.put(entry.getKey(), copyConfigValue(entry.getValue()));
        }
        return Collections.unmodifiableMap(copy);
    }

    @Override
    public Optional<Object> getCheckSetting(String checkId, String key) {
        // The value is deep-copied so callers cannot alter config-backed lists or maps through the
        // result.
        Object value = readCheckSetting(checkId, key);
        return value == null ? Optional.empty() : Optional.of(copyConfigValue(value));
    }

    @Override
    public String getCheckString(String checkId, String key, String defaultValue) {
        Object value = readCheckSetting(checkId, key);
        // Non-string values are stringified, e.g. a stored 5 comes back as "5"; only a missing
        // value gives the default.
        return value == null ? defaultValue : String.valueOf(value);
    }

    @Override
    public int getCheckInt(String checkId, String key, int defaultValue) {
        Object value = readCheckSetting(checkId, key);
        // Numbers are narrowed by intValue, so 2.9 becomes 2; strings are parsed, so "42" gives 42
        // while "2.9" or "abc" fall back to the default.
        if (value instanceof Number number) {
            return number.intValue();
        }
        try {
            return value == null ? defaultValue : Integer.parseInt(String.valueOf(value));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    @Override
    public long getCheckLong(String checkId, String key, long defaultValue) {
        Object value = readCheckSetting(checkId, key);
        // Same rules as getCheckInt, using longValue and Long.parseLong.
        if (value instanceof Number number) {
            return number.longValue();
        }
        try {
            return value == null ? defaultValue : Long.parseLong(String.valueOf(value));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    @Override
    public double getCheckDouble(String checkId, String key, double defaultValue) {
        Object value = readCheckSetting(checkId, key);
        // Numbers convert via doubleValue; strings such as "0.5" parse, unparseable text yields
        // the default.
        if (value instanceof Number number) {
            return number.doubleValue();
        }
        try {
            return value == null ? defaultValue : Double.parseDouble(String.valueOf(value));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    @Override
    public boolean getCheckBoolean(String checkId, String key, boolean defaultValue) {
        Object value = readCheckSetting(checkId, key);
        // Non-Boolean values go through Boolean.parseBoolean, which is true only for "true" in any
        // case, so a stored "yes" returns false rather than the default.
        if (value instanceof Boolean bool) {
            return bool;
        }
        return value == null ? defaultValue : Boolean.parseBoolean(String.valueOf(value));
    }

    @Override
    public int getViolationLevel(String playerName, String checkId) {
        // An unknown check returns 0 without consulting ViolationAlerts; known checks are looked
        // up by declared id so every alias reads the same counter.
        String canonicalCheckId = canonicalCheckId(checkId);
        if (canonicalCheckId == null) {
            return 0;
        }
        return violationAlerts.getViolationCount(playerName, canonicalCheckId);
    }

    @Override
    public int getViolationLevel(Player player, String checkId) {
        return player == null ? 0 : getViolationLevel(player.getName(), checkId);
    }

    @Override
    public long getLastViolationTimeMillis(String playerName, String checkId) {
        String canonicalCheckId = canonicalCheckId(checkId);
        // A blank player name or unknown check returns 0 before the snapshot is taken.
        if (isBlank(playerName) || canonicalCheckId == null) {
            return 0L;
        }

        Map<ViolationKey, Long> snapshot = violationAlerts.getLastViolationTimeSnapshot();
        // Linear scan matching player and check case-insensitively; the first matching entry wins
        // and 0 means no recorded time.
        for (Map.Entry<ViolationKey, Long> entry : snapshot.entrySet()) {
            ViolationKey key = entry.getKey();
            if (matchesPlayer(key.getPlayerName(), playerName) && matchesCheck(key.getCheckType(), canonicalCheckId)) {
                return entry.getValue();
            }
        }
        return 0L;
    }

    @Override
    public long getLastViolationTimeMillis(Player player, String checkId) {
        return player == null ? 0L : getLastViolationTimeMillis(player.getName(), checkId);
    }

    @Override
    public Map<String, Integer> getViolations(String playerName) {
        if (isBlank(playerName)) {
            return Collections.emptyMap();
        }

        // The result maps each stored check type to its count; player names match ignoring case,
        // so entries stored under differently cased names are merged, with a later entry for the
        // same check overwriting an earlier one.
        Map<String, Integer> result = new LinkedHashMap<>();
        Map<ViolationKey, Integer> snapshot = violationAlerts.getViolationSnapshot();
        for (Map.Entry<ViolationKey, Integer> entry : snapshot.entrySet()) {
            ViolationKey key = entry.getKey();
            if (matchesPlayer(key.getPlayerName(), playerName)) {
                result.put(key.getCheckType(), entry.getValue());
            }
        }
        return Collections.unmodifiableMap(result);
    }

    @Override
    public Map<String, Integer> getViolations(Player player) {
        return player == null ? Collections.emptyMap() : getViolations(player.getName());
    }

    @Override
    public Map<String, Map<String, Integer>> getAllViolations() {
        // Unlike getViolations, grouping uses the exact stored player name, so names differing
        // only in case form separate groups.
        Map<String, Map<String, Integer>> grouped = new LinkedHashMap<>();
        for (Map.Entry<ViolationKey, Integer> entry : violationAlerts.getViolationSnapshot().entrySet()) {
            ViolationKey key = entry.getKey();
            grouped.computeIfAbsent(key.getPlayerName(), ignored -> new LinkedHashMap<>())
                    .put(key.getCheckType(), entry.getValue());
        }

        Map<String, Map<String, Integer>> immutable = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, Integer>> entry : grouped.entrySet()) {
            immutable.put(entry.getKey(), Collections.unmodifiableMap(new LinkedHashMap<>(entry.getValue())));
        }
        return Collections.unmodifiableMap(immutable);
    }

    @Override
    public PlayerViolationProfile getPlayerProfile(String playerName) {
        if (isBlank(playerName)) {
            // A blank name gives a profile with an empty name and no data instead of null.
            return new PlayerViolationProfile("", Collections.emptyMap(), Collections.emptyMap());
        }

        // Counts and last times come from two separate snapshots, both filtered by
        // case-insensitive player match.
        Map<String, Integer> violations = getViolations(playerName);
        Map<String, Long> lastViolationTimesByCheck = new LinkedHashMap<>();
        for (Map.Entry<ViolationKey, Long> entry : violationAlerts.getLastViolationTimeSnapshot().entrySet()) {
            ViolationKey key = entry.getKey();
            if (matchesPlayer(key.getPlayerName(), playerName)) {
                lastViolationTimesByCheck.put(key.getCheckType(), entry.getValue());
            }
        }

        return new PlayerViolationProfile(playerName, violations, lastViolationTimesByCheck);
    }

    @Override
    public PlayerViolationProfile getPlayerProfile(Player player) {
        return player == null ? new PlayerViolationProfile("", Collections.emptyMap(), Collections.emptyMap())
                : getPlayerProfile(player.getName());
    }

    @Override
    public int getTotalViolationLevel(String playerName) {
        // The total is whatever the profile computes from the counts gathered by getPlayerProfile.
        return getPlayerProfile(playerName).getTotalViolationLevel();
    }

    @Override
    public int getTotalViolationLevel(Player player) {
        return player == null ? 0 : getTotalViolationLevel(player.getName());
    }

    @Override
    public boolean hasViolations(String playerName) {
        // True only when the profile total is above zero.
        return getTotalViolationLevel(playerName) > 0;
    }

    @Override
    public boolean hasViolations(Player player) {
        return player != null && hasViolations(player.getName());
    }

    @Override
    public Optional<ViolationInfo> getHighestViolation(String playerName) {
        // Builds the player's profile, orders its entries by VIOLATION_PRIORITY and returns the
        // first, if any.
        return getPlayerProfile(playerName).toViolationList().stream()
                .sorted(VIOLATION_PRIORITY)
                .findFirst();
    }

    @Override
    public Optional<ViolationInfo> getHighestViolation(Player player) {
        return player == null ? Optional.empty() : getHighestViolation(player.getName());
    }

    @Override
    public Optional<ViolationInfo> getHighestViolation() {
        // Same ordering applied across every player's entries.
        return getViolationSnapshot().stream()
                .sorted(VIOLATION_PRIORITY)
                .findFirst();
    }

    @Override
    public List<ViolationInfo> getTopViolations(int limit) {
        // Any limit below 1 yields an empty list.
        if (limit < 1) {
            return Collections.emptyList();
        }

        List<ViolationInfo> result = new ArrayList<>(getViolationSnapshot());
        result.sort(VIOLATION_PRIORITY);
        if (result.size() > limit) {
            // Copying the sublist keeps the result from being a view onto the full sorted list;
            // with 10 entries and limit 3 the first three are returned.
            result = new ArrayList<>(result.subList(0, limit));
        }
        return Collections.unmodifiableList(result);
    }

    @Override
    public List<ViolationInfo> getViolationSnapshot() {
        // Counts drive the entries; a key that has a count but no stored time gets 0 as its last
        // violation time.
        Map<ViolationKey, Integer> counts = violationAlerts.getViolationSnapshot();
        Map<ViolationKey, Long> lastViolationTimes = violationAlerts.getLastViolationTimeSnapshot();
        List<ViolationInfo> result = new ArrayList<>();
        for (Map.Entry<ViolationKey, Integer> entry : counts.entrySet()) {
            ViolationKey key = entry.getKey();
            result.add(new ViolationInfo(
                    key.getPlayerName(),
                    key.getCheckType(),
                    entry.getValue(),
                    lastViolationTimes.getOrDefault(key, 0L)
            ));
        }
        // Sorted by player then check, ignoring case, which differs from VIOLATION_PRIORITY used
        // by the ranking methods.
        result.sort(Comparator
                .comparing(ViolationInfo::getPlayerName, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(ViolationInfo::getCheckId, String.CASE_INSENSITIVE_ORDER));
        return Collections.unmodifiableList(result);
    }

    @Override
    public int reportViolation(String playerName, String checkId) {
        // A single report adds one to the counter.
        return reportViolation(playerName, checkId, 1);
    }

    @Override
    public int reportViolation(Player player, String checkId) {
        return player == null ? 0 : reportViolation(player.getName(), checkId);
    }

    @Override
    public int reportViolation(String playerName, String checkId, int amount) {
        String canonicalCheckId = canonicalCheckId(checkId);
        // An unknown check records nothing and returns 0.
        if (canonicalCheckId == null) {
            return 0;
        }
        // Amounts below 1 change nothing and return the current level, e.g. amount 0 just reads
        // the counter.
        if (amount < 1) {
            return getViolationLevel(playerName, canonicalCheckId);
        }
        return violationAlerts.reportViolation(playerName, canonicalCheckId, amount);
    }

    @Override
    public int reportViolation(Player player, String checkId, int amount) {
        return player == null ? 0 : reportViolation(player.getName(), checkId, amount);
    }

    @Override
    public boolean punish(String playerName, String checkId) {
        // The command comes from the check's config or default; an unknown check yields "" and
        // thus false, as does a blank command, without calling ViolationAlerts.
        String command = getPunishmentCommand(checkId);
        if (command.trim().isEmpty()) {
            return false;
        }
        return punish(playerName, checkId, command);
    }

    @Override
    public boolean punish(Player player, String checkId) {
        return player != null && punish(player.getName(), checkId);
    }

    @Override
    public boolean punish(String playerName, String checkId, String command) {
        // The given command is used as is, bypassing the configured one; only the check id must
        // resolve.
        String canonicalCheckId = canonicalCheckId(checkId);
        if (canonicalCheckId == null) {
            return false;
        }
        return violationAlerts.executePunishment(playerName, canonicalCheckId, command);
    }

    @Override
    public boolean punish(Player player, String checkId, String command) {
        return player != null && punish(player.getName(), checkId, command);
    }

    @Override
    public void clearViolations(String playerName) {
        // The name is passed through without any blank or null test here.
        violationAlerts.clearPlayerViolations(playerName);
    }

    @Override
    public void clearViolations(Player player) {
        if (player != null) {
            clearViolations(player.getName());
        }
    }

    @Override
    public void clearViolation(String playerName, String checkId) {
        // An unknown check is ignored silently.
        String canonicalCheckId = canonicalCheckId(checkId);
        if (canonicalCheckId != null) {
            violationAlerts.clearViolation(playerName, canonicalCheckId);
        }
    }

    @Override
    public void clearViolation(Player player, String checkId) {
        if (player != null) {
            clearViolation(player.getName(), checkId);
        }
    }

    @Override
    public void clearAllViolations() {
        violationAlerts.clearAllViolations();
    }

    @Override
    public boolean hasBypass(Player player) {
        // A null player returns false without calling PermissionBypass.
        return player != null && PermissionBypass.hasBypass(player);
    }

    @Override
    public int getAlertTimeoutSeconds() {
        return configManager.getAlertTimeoutSeconds();
    }

    private List<CheckInfo> toInfoList(List<CheckDefinition> definitions) {
        List<CheckInfo> result = new ArrayList<>();
        for (CheckDefinition definition : definitions) {
            result.add(toInfo(definition));
        }
        return Collections.unmodifiableList(result);
    }

    private CheckInfo toInfo(CheckDefinition definition) {
        // Each flag is read from a key under the check's config path, e.g. ReachA reads
        // "reach-a.enabled"; without a path the definition defaults are used unchanged.
        String configPath = definition.configPath();
        boolean hasConfigPath = !isBlank(configPath);

        boolean enabled = hasConfigPath
                ? plugin.getConfig().getBoolean(configPath + ".enabled", definition.defaultEnabled())
                : definition.defaultEnabled();

        boolean cancelEvent = hasConfigPath
                ? plugin.getConfig().getBoolean(configPath + ".cancel-event", definition.defaultCancelEvent())
                : definition.defaultCancelEvent();

        boolean debug = hasConfigPath
                ? plugin.getConfig().getBoolean(configPath + ".debug", definition.defaultDebug())
                : definition.defaultDebug();

        // contains is tested first so a missing key yields the definition default rather than the
        // value getInt returns for an absent path.
        int maxAlerts = hasConfigPath && plugin.getConfig().contains(configPath + ".max-alerts")
                ? plugin.getConfig().getInt(configPath + ".max-alerts")
                : definition.defaultMaxAlerts();

        String punishmentCommand = hasConfigPath
                ? plugin.getConfig().getString(configPath + ".command", definition.defaultPunishmentCommand())
                : definition.defaultPunishmentCommand();

        return new CheckInfo(
                definition.id(),
                definition.displayName(),
                definition.category(),
                configPath,
                definition.description(),
                enabled,
                cancelEvent,
                debug,
                maxAlerts,
                punishmentCommand,
                definition.external()
        );
    }

    /**
     * Returns the raw config value relative to the check's section, or null for an unknown check,
     * blank path, blank key, missing section or missing key.
     */
    private Object readCheckSetting(String checkId, String key) {
        CheckDefinition definition = findCheck(checkId);
        if (definition == null || isBlank(definition.configPath()) || isBlank(key)) {
            return null;
        }

        ConfigurationSection section = plugin.getConfig().getConfigurationSection(definition.configPath());
        return section == null ? null : section.get(key);
    }

    /**
     * Resolution order matters: built-ins are tried first via the index, so an alias shared with
     * an external check always picks the built-in.
     */
    private CheckDefinition findCheck(String checkId) {
        String normalized = normalize(checkId);
        // Null, blank and punctuation-only inputs all normalize to empty and never match.
        if (normalized.isEmpty()) {
            return null;
        }

        CheckDefinition builtInCheck = builtInChecksByKey.get(normalized);
        if (builtInCheck != null) {
            return builtInCheck;
        }

        // External checks are scanned under the lock, comparing id, display name and config path.
        synchronized (externalCheckLock) {
            for (CheckDefinition definition : externalChecksById.values()) {
                if (matches(definition, normalized)) {
                    return definition;
                }
            }
        }
        return null;
    }

    /**
     * Returns null for unknown checks; callers use it so that "reach-a" and "Reach A" feed the
     * same ViolationAlerts key.
     */
    private String canonicalCheckId(String checkId) {
        CheckDefinition definition = findCheck(checkId);
        return definition == null ? null : definition.id();
    }

    /**
     * Returns a new list each call; externals are copied under the lock so callers can iterate
     * without holding it while registrations continue.
     */
    private List<CheckDefinition> getCheckDefinitionsSnapshot() {
        List<CheckDefinition> snapshot = new ArrayList<>(builtInChecks);
        synchronized (externalCheckLock) {
            snapshot.addAll(externalChecksById.values());
        }
        return snapshot;
    }

    /**
     * Config path is tested only when non-blank, so an external check without one cannot collide
     * on it.
     */
    private boolean hasBuiltInAliasCollision(CheckDefinition checkDefinition) {
        return builtInChecksByKey.containsKey(normalize(checkDefinition.id()))
                || builtInChecksByKey.containsKey(normalize(checkDefinition.displayName()))
                || (!isBlank(checkDefinition.configPath()) && builtInChecksByKey.containsKey(normalize(checkDefinition.configPath())));
    }

    /**
     * Reads externalChecksById without its own locking, so it relies on being called inside the
     * synchronized block in registerExternalCheck.
     */
    private boolean hasExternalAliasCollision(CheckDefinition checkDefinition) {
        String normalizedId = normalize(checkDefinition.id());
        String normalizedName = normalize(checkDefinition.displayName());
        String normalizedConfigPath = normalize(checkDefinition.configPath());

        for (CheckDefinition existing : externalChecksById.values()) {
            if (matches(existing, normalizedId)
                    || matches(existing, normalizedName)
                    || (!normalizedConfigPath.isEmpty() && matches(existing, normalizedConfigPath))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares the input with each of the three normalized aliases; a blank config path is skipped
     * rather than compared as an empty string.
     */
    private boolean matches(CheckDefinition definition, String normalizedInput) {
        return normalize(definition.id()).equals(normalizedInput)
                || normalize(definition.displayName()).equals(normalizedInput)
                || (!isBlank(definition.configPath()) && normalize(definition.configPath()).equals(normalizedInput));
    }

    /**
     * Null on either side never matches; otherwise names compare ignoring case.
     */
    private boolean matchesPlayer(String storedPlayerName, String playerName) {
        return storedPlayerName != null
                && playerName != null
                && storedPlayerName.equalsIgnoreCase(playerName);
    }

    /**
     * Same null handling and case-insensitive comparison as matchesPlayer, applied to stored check
     * types.
     */
    private boolean matchesCheck(String storedCheckType, String checkId) {
        return storedCheckType != null
                && checkId != null
                && storedCheckType.equalsIgnoreCase(checkId);
    }

    /**
     * Recursively copies sections, lists and maps into unmodifiable insertion-ordered structures;
     * other values such as strings, numbers and booleans are returned as they are. For example a
     * section {a: 1, b: [x, y]} becomes an unmodifiable map a=1, b=[x, y].
     */
    private Object copyConfigValue(Object value) {
        if (value instanceof ConfigurationSection section) {
            Map<String, Object> sectionCopy = new LinkedHashMap<>();
            for (Map.Entry<String, Object> entry : section.getValues(false).entrySet()) {
                sectionCopy.put(entry.getKey(), copyConfigValue(entry.getValue()));
            }
            return Collections.unmodifiableMap(sectionCopy);
        }
        if (value instanceof List<?> list) {
            List<Object> listCopy = new ArrayList<>();
            for (Object element : list) {
                listCopy.add(copyConfigValue(element));
            }
            return Collections.unmodifiableList(listCopy);
        }
        if (value instanceof Map<?, ?> map) {
            Map<Object, Object> mapCopy = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                mapCopy.put(entry.getKey(), copyConfigValue(entry.getValue()));
            }
            return Collections.unmodifiableMap(mapCopy);
        }
        return value;
    }

    /**
     * Declaration order here is the order built-ins appear in every check listing; the list itself
     * is immutable.
     */
    private List<CheckDefinition> createBuiltInChecks() {
        return List.of(
                check("HitboxA", "Hitbox A", CheckCategory.COMBAT, "hitbox-a", "Detects attackers that appear to hit targets outside reasonable hitbox angles or distances."),
                check("ReachA", "Reach A", CheckCategory.COMBAT, "reach-a", "Detects impossible block interaction reach."),
                check("ReachB", "Reach B", CheckCategory.COMBAT, "reach-b", "Detects impossible entity attack reach."),
                check("ThruBlocksA", "Thru Blocks A", CheckCategory.COMBAT, "thru-blocks-a", "Detects attacks through blocks using the first combat heuristic."),
                check("ThruBlocksB", "Thru Blocks B", CheckCategory.COMBAT, "thru-blocks-b", "Detects attacks through blocks using the second combat heuristic."),
                check("ElytraAimA", "Elytra Aim A", CheckCategory.ELYTRA, "elytra-aim-a", "Detects abnormal aiming while using an elytra."),
                check("ElytraCriticalsA", "Elytra Criticals A", CheckCategory.ELYTRA, "elytra-criticals-a", "Detects repeated critical hits while using an elytra."),
                check("AirJumpA", "Air Jump A", CheckCategory.MOVEMENT, "air-jump-a", "Detects unnatural upward movement while airborne."),
                check("FastClimbA", "Fast Climb A", CheckCategory.MOVEMENT, "fast-climb-a", "Detects unnatural ladder, vine, or climbable block movement."),
                check("FlyA", "Fly A", CheckCategory.MOVEMENT, "fly-a", "Detects basic fly and hover behavior."),
                check("GroundSpoofA", "Ground Spoof A", CheckCategory.MOVEMENT, "ground-spoof-a", "Detects clients that claim to be on ground while physically airborne."),
                check("NoSlowDownA", "No Slow Down A", CheckCategory.MOVEMENT, "no-slowdown-a", "Detects walking too fast while eating."),
                check("NoSlowDownB", "No Slow Down B", CheckCategory.MOVEMENT, "no-slowdown-b", "Detects walking too fast while drawing a bow."),
                check("NoSlowDownC", "No Slow Down C", CheckCategory.MOVEMENT, "no-slowdown-c", "Detects walking too fast while drawing a crossbow."),
                check("NoSlowDownD", "No Slow Down D", CheckCategory.MOVEMENT, "no-slowdown-d", "Detects walking too fast while holding a shield."),
                check("NoSlowDownE", "No Slow Down E", CheckCategory.MOVEMENT, "no-slowdown-e", "Detects walking too fast on honey blocks."),
                check("NoSlowDownF", "No Slow Down F", CheckCategory.MOVEMENT, "no-slowdown-f", "Detects walking too fast on soul sand."),
                check("NoSlowDownG", "No Slow Down G", CheckCategory.MOVEMENT, "no-slowdown-g", "Detects walking too fast while sneaking."),
                check("NoSlowDownH", "No Slow Down H", CheckCategory.MOVEMENT, "no-slowdown-h", "Detects walking too fast while drinking."),
                check("NoWebA", "No Web A", CheckCategory.MOVEMENT, "no-web-a", "Detects suspiciously fast movement in cobwebs."),
                check("AirPlaceA", "Air Place A", CheckCategory.PLACE, "air-place-a", "Detects block placements without plausible support nearby."),
                check("AutoTrapA", "Auto Trap A", CheckCategory.PLACE, "auto-trap-a", "Detects quick trap-building patterns around players."),
                check("AutoTrapB", "Auto Trap B", CheckCategory.PLACE, "auto-trap-b", "Detects packet-inconsistent and low-rotation trap-building patterns around players."),
                check("FastPlaceA", "Fast Place A", CheckCategory.PLACE, "fast-place-a", "Detects too many block placements in a short time."),
                check("FastPlaceB", "Fast Place B", CheckCategory.PLACE, "fastplace-b", "Detects robotic low-variance block placement timing."),
                check("InvalidPlaceA", "Invalid Place A", CheckCategory.PLACE, "invalid-place-a", "Detects block placements made from implausible viewing angles."),
                check("InvalidPositionA", "Invalid Position A", CheckCategory.MOVEMENT, "invalid-position-a", "Detects prolonged hovering and falling that does not follow vanilla gravity."),
                check("AutoTotemA", "Auto Totem A", CheckCategory.PLAYER, "auto-totem-a", "Detects extremely fast totem swaps."),
                check("BadPacketsA", "Bad Packets A", CheckCategory.PLAYER, "badpackets-a", "Detects abnormal yaw/pitch ratio in movement packets."),
                check("FastBreakA", "Fast Break A", CheckCategory.PLAYER, "fast-break-a", "Detects block breaking that is faster than vanilla mining speed allows."),
                check("TimerA", "Timer A", CheckCategory.PLAYER, "timer-a", "Detects abnormal packet timing using Timer A thresholds."),
                check("TimerB", "Timer B", CheckCategory.PLAYER, "timer-b", "Detects abnormal packet timing using Timer B thresholds."),
                check("TimerC", "Timer C", CheckCategory.PLAYER, "timer-c", "Detects abnormal packet timing using Timer C thresholds."),
                check("TimerD", "Timer D", CheckCategory.PLAYER, "timer-d", "Detects abnormal packet timing using Timer D thresholds.")
        );
    }

    /**
     * Built-in defaults: not external, enabled, no event cancelling, debug off, -1 max alerts and
     * no punishment command.
     */
    private CheckDefinition check(String id, String displayName, CheckCategory category, String configPath, String description) {
        return new CheckDefinition(id, displayName, category, configPath, description, false, true, false, false, -1, "");
    }

    /**
     * Each built-in is indexed under id, display name and config path; aliases that normalize to
     * the same key, such as "FastPlaceB" and "fastplace-b", simply reuse one entry.
     */
    private Map<String, CheckDefinition> indexChecks(List<CheckDefinition> definitions) {
        Map<String, CheckDefinition> index = new LinkedHashMap<>();
        for (CheckDefinition definition : definitions) {
            putAlias(index, definition.id(), definition);
            putAlias(index, definition.displayName(), definition);
            putAlias(index, definition.configPath(), definition);
        }
        return Collections.unmodifiableMap(index);
    }

    /**
     * Empty aliases are skipped, and putIfAbsent lets the first definition that claims an alias
     * keep it.
     */
    private void putAlias(Map<String, CheckDefinition> index, String alias, CheckDefinition definition) {
        String normalized = normalize(alias);
        if (!normalized.isEmpty()) {
            index.putIfAbsent(normalized, definition);
        }
    }

    // Keeps only letters and digits, lower-cased, so "Reach A", "ReachA" and "reach-a" match.
    private String normalize(String input) {
        // Null becomes an empty string, which every caller treats as matching nothing.
        if (input == null) {
            return "";
        }

        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < input.length(); i++) {
            char character = input.charAt(i);
            if (Character.isLetterOrDigit(character)) {
                // Lower-casing with Locale.ROOT keeps the result independent of the server's
                // default locale; Character.isLetterOrDigit is Unicode-aware, so non-ASCII letters
                // are kept too.
                builder.append(Character.toString(character).toLowerCase(Locale.ROOT));
            }
        }
        return builder.toString();
    }

    /**
     * Whitespace-only input counts as blank, as does null.
     */
    private boolean isBlank(String input) {
        return input == null || input.trim().isEmpty();
    }

    /**
     * The default fields are fallbacks toInfo uses when the config lacks a key; external separates
     * registered checks from built-ins.
     */
    private record CheckDefinition(
            String id,
            String displayName,
            CheckCategory category,
            String configPath,
            String description,
            boolean external,
            boolean defaultEnabled,
            boolean defaultCancelEvent,
            boolean defaultDebug,
            int defaultMaxAlerts,
            String defaultPunishmentCommand
    ) {
    }
}
