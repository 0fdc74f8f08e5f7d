package org.bukkit.plugin;

/** Stand-in for Paper's API: what plugin.yml says of a plug-in. */
public record PluginDescriptionFile(String name, String version, String main) {
    public String getName() { return name; }
    public String getVersion() { return version; }
    public String getMain() { return main; }
}
