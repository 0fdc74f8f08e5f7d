package org.bukkit.attribute;

/** Stand-in for Paper's API. */
public enum Attribute { GENERIC_MOVEMENT_SPEED, PLAYER_BLOCK_BREAK_SPEED }
