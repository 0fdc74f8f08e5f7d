package org.bukkit;

/** Stand-in for Paper's API: chat colour codes. */
public enum ChatColor {
    /**
     * Only two of Bukkit's colours exist here.
     */
    GRAY('7'), LIGHT_PURPLE('d');

    private final char code;

    ChatColor(char code) { this.code = code; }

    @Override
    public String toString() { return "§" + code; }
}
