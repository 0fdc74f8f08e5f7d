/*
 * Immutable description of one check: its id and display name, category, config path, description,
 * on/off switches, alert limit, punishment command and whether it is external. The short
 * constructor delegates to the full one, which normalises every value before storing it, so
 * getters never return null strings. Two instances are equal only when every one of the eleven
 * fields matches, and hashCode hashes the same fields so the two stay consistent.
 */
package pl.elrador.duckyanticheat.api;

import java.util.Objects;

public final class CheckInfo {

    private final String id;
    private final String displayName;
    private final CheckCategory category;
    private final String configPath;
    private final String description;
    private final boolean enabled;
    private final boolean cancelEvent;
    private final boolean debug;
    private final int maxAlerts;
    private final String punishmentCommand;
    private final boolean external;

    /**
     * Shorter form that fixes description to "" and external to false.
     */
    public CheckInfo(
            String id,
            String displayName,
            CheckCategory category,
            String configPath,
            boolean enabled,
            boolean cancelEvent,
            boolean debug,
            int maxAlerts,
            String punishmentCommand
    ) {
        this(
                id,
                displayName,
                category,
                configPath,
                "",
                enabled,
                cancelEvent,
                debug,
                maxAlerts,
                punishmentCommand,
                false
        );
    }

    public CheckInfo(
            String id,
            String displayName,
            CheckCategory category,
            String configPath,
            String description,
            boolean enabled,
            boolean cancelEvent,
            boolean debug,
            int maxAlerts,
            String punishmentCommand,
            boolean external
    ) {
        // Id and display name are trimmed and must not be blank, or IllegalArgumentException is
        // thrown; a null category throws NullPointerException.
        this.id = requireText(id, "id");
        this.displayName = requireText(displayName, "displayName");
        this.category = Objects.requireNonNull(category, "category");
        // Null config path and description become "" and other values are trimmed, so "
        // checks.fly " is stored as "checks.fly".
        this.configPath = configPath == null ? "" : configPath.trim();
        this.description = description == null ? "" : description.trim();
        this.enabled = enabled;
        this.cancelEvent = cancelEvent;
        this.debug = debug;
        // Stored as given, including zero or negative values; hasMaxAlerts reports false for
        // those.
        this.maxAlerts = maxAlerts;
        // Null becomes "", but a non-null command keeps its surrounding whitespace; isPunishable
        // trims it only for its own test.
        this.punishmentCommand = punishmentCommand == null ? "" : punishmentCommand;
        this.external = external;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public CheckCategory getCategory() {
        return category;
    }

    public String getConfigPath() {
        return configPath;
    }

    public String getDescription() {
        return description;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isCancelEvent() {
        return cancelEvent;
    }

    public boolean isDebug() {
        return debug;
    }

    public int getMaxAlerts() {
        return maxAlerts;
    }

    /**
     * Only a positive limit counts: 5 gives true, while 0 and -1 give false.
     */
    public boolean hasMaxAlerts() {
        return maxAlerts > 0;
    }

    public String getPunishmentCommand() {
        return punishmentCommand;
    }

    /**
     * Needs both a positive limit and a command that is not blank once trimmed; for example
     * maxAlerts 5 with command "   " gives false.
     */
    public boolean isPunishable() {
        return hasMaxAlerts() && !punishmentCommand.trim().isEmpty();
    }

    public boolean isExternal() {
        return external;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof CheckInfo checkInfo)) {
            return false;
        }

        // All eleven fields take part, so two infos with the same id but a different maxAlerts are
        // not equal.
        return enabled == checkInfo.enabled
                && cancelEvent == checkInfo.cancelEvent
                && debug == checkInfo.debug
                && maxAlerts == checkInfo.maxAlerts
                && external == checkInfo.external
                && id.equals(checkInfo.id)
                && displayName.equals(checkInfo.displayName)
                && category == checkInfo.category
                && configPath.equals(checkInfo.configPath)
                && description.equals(checkInfo.description)
                && punishmentCommand.equals(checkInfo.punishmentCommand);
    }

    @Override
    public int hashCode() {
        return Objects.hash(
                id,
                displayName,
                category,
                configPath,
                description,
                enabled,
                cancelEvent,
                debug,
                maxAlerts,
                punishmentCommand,
                external
        );
    }

    /**
     * Shows only id, category, enabled, maxAlerts and external, so two unequal infos can print the
     * same text.
     */
    @Override
    public String toString() {
        return "CheckInfo{"
                + "id='" + id + '\''
                + ", category=" + category
                + ", enabled=" + enabled
                + ", maxAlerts=" + maxAlerts
                + ", external=" + external
                + '}';
    }

    /**
     * Returns the trimmed value, so "  fly " becomes "fly".
     */
    private static String requireText(String value, String name) {
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException(name + " cannot be null or empty");
        }
        return value.trim();
    }
}
