package org.bukkit.event;

/** Stand-in for Paper's API. */
public interface Listener {
}
