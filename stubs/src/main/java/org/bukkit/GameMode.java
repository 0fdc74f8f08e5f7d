package org.bukkit;

/** Stand-in for Paper's API. */
public enum GameMode { SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR }
