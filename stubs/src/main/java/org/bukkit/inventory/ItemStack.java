package org.bukkit.inventory;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;

/** Stand-in for Paper's API: an item of a material with its enchantments. */
public class ItemStack implements Cloneable {
    private final Material type;
    private final Map<Enchantment, Integer> enchantments = new HashMap<>();

    public ItemStack(Material type) { this.type = type; }

    public Material getType() { return type; }

    public Map<Enchantment, Integer> getEnchantments() { return Map.copyOf(enchantments); }

    public int getEnchantmentLevel(Enchantment enchantment) { return enchantments.getOrDefault(enchantment, 0); }

    /**
     * Compares type and enchantments only; Bukkit compares all item meta.
     */
    public boolean isSimilar(ItemStack other) {
        return other != null && type == other.type && enchantments.equals(other.enchantments);
    }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type);
        copy.enchantments.putAll(enchantments);
        return copy;
    }
}
