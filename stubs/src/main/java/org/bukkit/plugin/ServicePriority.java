package org.bukkit.plugin;

/** Stand-in for Paper's API. */
public enum ServicePriority { Lowest, Low, Normal, High, Highest }
