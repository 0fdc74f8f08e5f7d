package com.github.retrooper.packetevents;

/** Stand-in for PacketEvents' API: the static door to the running instance. */
public final class PacketEvents {
    private static volatile PacketEventsAPI api;

    private PacketEvents() {
    }

    public static PacketEventsAPI getAPI() { return api; }

    public static void setAPI(PacketEventsAPI instance) { api = instance; }
}
