package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for Paper's API: a section of a YAML configuration. Paths use dots; a value missing here is
 * looked up in the defaults (the plug-in jar's copy) by get(path), contains(path) and getConfigurationSection,
 * while the typed getters with a default argument answer that argument, as Bukkit's do.
 */
public class ConfigurationSection {
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final ConfigurationSection defaults;

    protected ConfigurationSection(Map<?, ?> source, ConfigurationSection defaults) {
        this.defaults = defaults;
        if (source == null) return;
        source.forEach((key, value) -> values.put(String.valueOf(key), value instanceof Map<?, ?> map
                ? new ConfigurationSection(map, defaults == null ? null : defaults.getConfigurationSection(String.valueOf(key)))
                : value));
    }

    private Object own(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) return values.get(path);
        return values.get(path.substring(0, dot)) instanceof ConfigurationSection section
                ? section.own(path.substring(dot + 1)) : null;
    }

    public Object get(String path) {
        Object value = own(path);
        return value != null || defaults == null ? value : defaults.get(path);
    }

    public boolean contains(String path) { return get(path) != null; }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    public Map<String, Object> getValues(boolean deep) { return new LinkedHashMap<>(values); }

    public boolean getBoolean(String path, boolean def) { return own(path) instanceof Boolean b ? b : def; }
    public int getInt(String path) { return get(path) instanceof Number n ? n.intValue() : 0; }
    public int getInt(String path, int def) { return own(path) instanceof Number n ? n.intValue() : def; }
    public long getLong(String path, long def) { return own(path) instanceof Number n ? n.longValue() : def; }
    public double getDouble(String path, double def) { return own(path) instanceof Number n ? n.doubleValue() : def; }

    public String getString(String path, String def) {
        Object value = own(path);
        return value == null ? def : value.toString();
    }
}
