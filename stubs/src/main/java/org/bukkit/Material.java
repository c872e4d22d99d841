/*
 * Only the listed constants exist, so valueOf with any other Bukkit material name throws
 * IllegalArgumentException here.
 */
package org.bukkit;

/**
 * Stand-in for the Bukkit API: the materials that the plug-in's code, config.yml and search.yml
 * name, and a few of each kind that the browse filters sort out.
 */
public enum Material {
    AIR(0, Kind.AIR),
    // Blocks
    STONE(64, Kind.BLOCK), DIRT(64, Kind.BLOCK), COBBLESTONE(64, Kind.BLOCK), OAK_LOG(64, Kind.BLOCK),
    OAK_PLANKS(64, Kind.BLOCK), GLASS(64, Kind.BLOCK), DIAMOND_BLOCK(64, Kind.BLOCK), TNT(64, Kind.BLOCK),
    BEDROCK(64, Kind.BLOCK), BARRIER(64, Kind.BLOCK), COMMAND_BLOCK(64, Kind.BLOCK), SPAWNER(64, Kind.BLOCK),
    ANVIL(64, Kind.BLOCK), OAK_DOOR(64, Kind.BLOCK), PLAYER_HEAD(64, Kind.BLOCK),
    BLACK_STAINED_GLASS_PANE(64, Kind.BLOCK), GRAY_STAINED_GLASS_PANE(64, Kind.BLOCK),
    GREEN_STAINED_GLASS_PANE(64, Kind.BLOCK), RED_STAINED_GLASS_PANE(64, Kind.BLOCK),
    // Food
    APPLE(64, Kind.FOOD), BREAD(64, Kind.FOOD), COOKED_BEEF(64, Kind.FOOD), GOLDEN_APPLE(64, Kind.FOOD),
    // Tools
    WOODEN_PICKAXE(1), IRON_PICKAXE(1), DIAMOND_PICKAXE(1), IRON_AXE(1), DIAMOND_AXE(1), IRON_SHOVEL(1),
    DIAMOND_SHOVEL(1), IRON_HOE(1), FISHING_ROD(1), SHEARS(1), FLINT_AND_STEEL(1),
    // Armour
    LEATHER_HELMET(1), IRON_HELMET(1), DIAMOND_HELMET(1), IRON_CHESTPLATE(1), DIAMOND_CHESTPLATE(1),
    IRON_LEGGINGS(1), DIAMOND_LEGGINGS(1), LEATHER_BOOTS(1), DIAMOND_BOOTS(1), TURTLE_HELMET(1), ELYTRA(1),
    // Weapons
    WOODEN_SWORD(1), IRON_SWORD(1), DIAMOND_SWORD(1), NETHERITE_SWORD(1), BOW(1), CROSSBOW(1), TRIDENT(1),
    MACE(1), SHIELD(1),
    // Potions
    POTION(1), SPLASH_POTION(1), LINGERING_POTION(1), TIPPED_ARROW(64),
    // Other items
    ARROW(64), GRAY_DYE(64), BOOK(64), COMPASS(64), STICK(64), COAL(64), IRON_INGOT(64), GOLD_INGOT(64),
    DIAMOND(64), EMERALD(64), NETHERITE_INGOT(64), ENDER_PEARL(16), EGG(16), ENCHANTED_BOOK(1);

    private enum Kind { AIR, BLOCK, FOOD, ITEM }

    private final int maxStackSize;
    private final Kind kind;

    Material(int maxStackSize) {
        this(maxStackSize, Kind.ITEM);
    }

    Material(int maxStackSize, Kind kind) {
        this.maxStackSize = maxStackSize;
        this.kind = kind;
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }

    public boolean isAir() {
        return kind == Kind.AIR;
    }

    public boolean isEdible() {
        return kind == Kind.FOOD;
    }

    public boolean isBlock() {
        return kind == Kind.BLOCK || kind == Kind.AIR;
    }
}
