package org.bukkit.event;

/** Stand-in for Paper's API. */
public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}
