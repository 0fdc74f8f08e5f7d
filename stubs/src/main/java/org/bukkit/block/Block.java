package org.bukkit.block;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.VoxelShape;

/** Stand-in for Paper's API: a block position in a world; its type lives in the world. */
public class Block {
    private final World world;
    private final int x, y, z;

    public Block(World world, int x, int y, int z) {
        this.world = world; this.x = x; this.y = y; this.z = z;
    }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
    public Location getLocation() { return new Location(world, x, y, z); }
    public Material getType() { return world.typeAt(x, y, z); }
    public void setType(Material type) { world.setTypeAt(x, y, z, type); }
    public boolean isPassable() { return getType().collisionHeight() <= 0; }

    /** Collision boxes relative to the block's corner. */
    public VoxelShape getCollisionShape() {
        double height = getType().collisionHeight();
        return new VoxelShape(height <= 0 ? List.of() : List.of(new BoundingBox(0, 0, 0, 1, height, 1)));
    }

    public boolean isPreferredTool(ItemStack tool) {
        return !getType().requiresTool() || matchesTool(tool);
    }

    /** Share of the block broken per tick by player with the item in the main hand, as vanilla mining. */
    public float getBreakSpeed(Player player) {
        // This stub leaves out Efficiency and the underwater and not-on-ground slowdowns, all of
        // which vanilla mining applies.
        float hardness = getType().getHardness();
        if (hardness < 0) return 0f;
        ItemStack tool = player.getInventory().getItemInMainHand();
        double speed = matchesTool(tool) ? toolSpeed(tool.getType()) : 1.0;
        PotionEffect haste = player.getPotionEffect(PotionEffectType.HASTE);
        if (haste != null) speed *= 1.0 + 0.2 * (haste.getAmplifier() + 1);
        PotionEffect fatigue = player.getPotionEffect(PotionEffectType.MINING_FATIGUE);
        // Gives 0.3 to the power of the level for up to four levels; vanilla uses 0.3, 0.09,
        // 0.0027 and 0.00081, so the two agree only for the first two levels.
        if (fatigue != null) speed *= Math.pow(0.3, Math.min(4, fatigue.getAmplifier() + 1));
        AttributeInstance attribute = player.getAttribute(Attribute.PLAYER_BLOCK_BREAK_SPEED);
        if (attribute != null) speed *= attribute.getValue();
        return (float) (speed / hardness / (isPreferredTool(tool) ? 30.0 : 100.0));
    }

    private boolean matchesTool(ItemStack tool) {
        return tool != null && getType().tool() != null && tool.getType().name().endsWith("_" + getType().tool());
    }

    private static double toolSpeed(Material tool) {
        String name = tool.name();
        if (name.endsWith("_SWORD")) return 15.0;
        if (name.startsWith("WOODEN_")) return 2.0;
        if (name.startsWith("STONE_")) return 4.0;
        if (name.startsWith("IRON_")) return 6.0;
        if (name.startsWith("DIAMOND_")) return 8.0;
        if (name.startsWith("NETHERITE_")) return 9.0;
        return name.startsWith("GOLDEN_") ? 12.0 : 1.0;
    }
}
