package org.bukkit.event;

/** Stand-in for Paper's API: an event handed to listeners by the plugin manager. */
public abstract class Event {
    private static final HandlerList HANDLERS = new HandlerList();
    public Event() { this(false); }

    public Event(boolean isAsync) {
    }

    public HandlerList getHandlers() { return HANDLERS; }
}
