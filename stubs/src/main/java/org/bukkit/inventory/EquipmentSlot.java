package org.bukkit.inventory;

/** Stand-in for Paper's API. */
public enum EquipmentSlot { HAND, OFF_HAND, FEET }
