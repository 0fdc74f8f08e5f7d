package org.bukkit.inventory;

import org.bukkit.Material;

/** Stand-in for Paper's API: the hands of a player; no boots are worn. */
public class PlayerInventory {
    private volatile ItemStack mainHand = new ItemStack(Material.AIR);
    private volatile ItemStack offHand = new ItemStack(Material.AIR);

    public ItemStack getItemInMainHand() { return mainHand; }
    public void setItemInMainHand(ItemStack item) { mainHand = item == null ? new ItemStack(Material.AIR) : item; }
    public ItemStack getItemInOffHand() { return offHand; }
    public void setItemInOffHand(ItemStack item) { offHand = item == null ? new ItemStack(Material.AIR) : item; }
    public ItemStack getBoots() { return null; }
}
