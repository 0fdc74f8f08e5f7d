package com.github.retrooper.packetevents.protocol.player;

/** Stand-in for PacketEvents' API. */
public enum DiggingAction { START_DIGGING, CANCELLED_DIGGING, FINISHED_DIGGING, DROP_ITEM, RELEASE_USE_ITEM }
