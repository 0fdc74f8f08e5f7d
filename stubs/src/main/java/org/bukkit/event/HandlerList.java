package org.bukkit.event;

/** Stand-in for Paper's API: listeners are kept by the stand-in plugin manager, so this holds nothing. */
public final class HandlerList {
}
