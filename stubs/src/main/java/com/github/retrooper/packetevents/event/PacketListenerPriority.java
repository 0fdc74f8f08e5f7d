package com.github.retrooper.packetevents.event;

/** Stand-in for PacketEvents' API. */
public enum PacketListenerPriority { LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR }
