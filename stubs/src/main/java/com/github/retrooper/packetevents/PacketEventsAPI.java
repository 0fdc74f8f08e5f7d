package com.github.retrooper.packetevents;

import com.github.retrooper.packetevents.event.EventManager;

/** Stand-in for PacketEvents' API. */
public class PacketEventsAPI {
    /**
     * Only an event manager here; PacketEvents' API offers more.
     */
    private final EventManager eventManager = new EventManager();

    public EventManager getEventManager() { return eventManager; }
}
