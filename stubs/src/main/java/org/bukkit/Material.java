package org.bukkit;

import java.util.Locale;

import org.bukkit.block.data.BlockData;

/**
 * Stand-in for Paper's API: the blocks and items this project meets, with the few properties it reads
 * (collision height of a block, hardness, the tool that mines it, whether an item is food).
 */
public enum Material {
    AIR(0, 0f, null, false),
    STONE(1, 1.5f, "PICKAXE", true), COBBLESTONE(1, 2f, "PICKAXE", true), OBSIDIAN(1, 50f, "PICKAXE", true),
    DIRT(1, 0.5f, "SHOVEL", false), GRASS_BLOCK(1, 0.6f, "SHOVEL", false), SAND(1, 0.5f, "SHOVEL", false),
    OAK_PLANKS(1, 2f, "AXE", false), OAK_SLAB(0.5, 2f, "AXE", false), OAK_FENCE(1.5, 2f, "AXE", false),
    BEDROCK(1, -1f, null, false), REDSTONE_WIRE(0, 0f, null, false),
    ICE(1, 0.5f, "PICKAXE", false), PACKED_ICE(1, 0.5f, "PICKAXE", false), BLUE_ICE(1, 2.8f, "PICKAXE", false),
    HONEY_BLOCK(0.9375, 0f, null, false), SOUL_SAND(0.875, 0.5f, "SHOVEL", false), SLIME_BLOCK(1, 0f, null, false),
    MAGMA_BLOCK(1, 0.5f, "PICKAXE", true), CACTUS(0.9375, 0.4f, null, false), CAMPFIRE(0.4375, 2f, "AXE", false),
    COBWEB(0, 4f, "SWORD", false), LADDER(0, 0.4f, "AXE", false), VINE(0, 0.2f, "AXE", false),
    SCAFFOLDING(0, 0f, null, false), POWDER_SNOW(0, 0.25f, "SHOVEL", false), TORCH(0, 0f, null, false),
    WATER(0, 100f, null, false), LAVA(0, 100f, null, false), BUBBLE_COLUMN(0, 100f, null, false),
    FIRE(0, 0f, null, false), SOUL_FIRE(0, 0f, null, false),
    APPLE(true), BREAD(true), COOKED_BEEF(true), GOLDEN_APPLE(true), ENCHANTED_GOLDEN_APPLE(true),
    POTION(false), MILK_BUCKET(false), HONEY_BOTTLE(false), BOW(false), CROSSBOW(false), SHIELD(false),
    STICK(false), REDSTONE(false), WOODEN_PICKAXE(false), STONE_PICKAXE(false), IRON_PICKAXE(false), DIAMOND_PICKAXE(false),
    DIAMOND_SHOVEL(false), DIAMOND_AXE(false), DIAMOND_SWORD(false);

    private final boolean block;
    private final double collisionHeight;
    private final float hardness;
    private final String tool;
    private final boolean requiresTool;
    private final boolean edible;

    Material(double collisionHeight, float hardness, String tool, boolean requiresTool) {
        this.block = true;
        this.collisionHeight = collisionHeight;
        this.hardness = hardness;
        this.tool = tool;
        this.requiresTool = requiresTool;
        this.edible = false;
    }

    Material(boolean edible) {
        this.block = false;
        this.collisionHeight = 0;
        this.hardness = 0f;
        this.tool = null;
        this.requiresTool = false;
        this.edible = edible;
    }

    public boolean isBlock() { return block; }
    public boolean isAir() { return this == AIR; }
    public boolean isEdible() { return edible; }
    /**
     * Returns 0 for items here; Bukkit throws IllegalArgumentException for a non-block.
     */
    public float getHardness() { return hardness; }

    /** Height of the block's collision box, 0 for blocks a player passes through. */
    public double collisionHeight() { return collisionHeight; }

    /** The tool kind that mines this block fast (PICKAXE, SHOVEL, AXE, SWORD), or null. */
    public String tool() { return tool; }

    /** Whether the block drops (and mines at the normal rate) only with its tool. */
    public boolean requiresTool() { return requiresTool; }

    public BlockData createBlockData() {
        if (!block) throw new IllegalArgumentException(name() + " is not a block");
        return new BlockData(this);
    }

    public static Material matchMaterial(String name) {
        try {
            // Bukkit also turns spaces into underscores and drops other non-word characters; here
            // "oak planks" gives null.
            return valueOf(name.toUpperCase(Locale.ROOT).replace("MINECRAFT:", ""));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
