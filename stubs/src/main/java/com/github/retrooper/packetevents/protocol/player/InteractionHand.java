package com.github.retrooper.packetevents.protocol.player;

/** Stand-in for PacketEvents' API. */
public enum InteractionHand { MAIN_HAND, OFF_HAND }
