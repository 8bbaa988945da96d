/*
 * Stand-in for the Spigot 1.21 API enum org.bukkit.Material: only the materials the plugin, its
 * bundled files and the stand-in server name, each with the real properties the code reads.
 */
package org.bukkit;

import java.util.Locale;

public enum Material {
    // Air and liquids: blocks without an item form.
    AIR(64, Kind.AIR),
    WATER(64, Kind.LIQUID),
    LAVA(64, Kind.LIQUID),

    // Blocks.
    STONE(64, Kind.BLOCK),
    GRASS_BLOCK(64, Kind.BLOCK),
    DIRT(64, Kind.BLOCK),
    WHITE_WOOL(64, Kind.BLOCK),
    BARRIER(64, Kind.BLOCK),
    GRAY_STAINED_GLASS_PANE(64, Kind.BLOCK),
    LIGHT_GRAY_STAINED_GLASS_PANE(64, Kind.BLOCK),
    BLACK_STAINED_GLASS_PANE(64, Kind.BLOCK),
    LIME_STAINED_GLASS_PANE(64, Kind.BLOCK),
    RED_STAINED_GLASS_PANE(64, Kind.BLOCK),
    YELLOW_STAINED_GLASS_PANE(64, Kind.BLOCK),
    SUNFLOWER(64, Kind.PLANT),

    // Blocks that react to a right click.
    CHEST(64, Kind.INTERACTABLE),
    DISPENSER(64, Kind.INTERACTABLE),
    HOPPER(64, Kind.INTERACTABLE),
    OAK_DOOR(64, Kind.INTERACTABLE),

    // Items.
    WHEAT(64, Kind.ITEM),
    WHEAT_SEEDS(64, Kind.ITEM),
    CARROT(64, Kind.ITEM),
    POTATO(64, Kind.ITEM),
    BEETROOT(64, Kind.ITEM),
    BREAD(64, Kind.ITEM),
    EGG(16, Kind.ITEM),
    FEATHER(64, Kind.ITEM),
    LEATHER(64, Kind.ITEM),
    STRING(64, Kind.ITEM),
    BONE(64, Kind.ITEM),
    PAPER(64, Kind.ITEM),
    ARROW(64, Kind.ITEM),
    EMERALD(64, Kind.ITEM),
    GOLD_INGOT(64, Kind.ITEM),
    CLOCK(64, Kind.ITEM),
    CHEST_MINECART(1, Kind.ITEM),
    CHICKEN(64, Kind.ITEM),

    // Spawn eggs.
    BEE_SPAWN_EGG(64, Kind.ITEM),
    CHICKEN_SPAWN_EGG(64, Kind.ITEM),
    COW_SPAWN_EGG(64, Kind.ITEM),
    CREEPER_SPAWN_EGG(64, Kind.ITEM),
    PIG_SPAWN_EGG(64, Kind.ITEM),
    RABBIT_SPAWN_EGG(64, Kind.ITEM),
    SHEEP_SPAWN_EGG(64, Kind.ITEM),
    SKELETON_SPAWN_EGG(64, Kind.ITEM),
    WOLF_SPAWN_EGG(64, Kind.ITEM),
    ZOMBIE_SPAWN_EGG(64, Kind.ITEM);

    /** What a material is, as far as isAir, isBlock, isItem and isInteractable tell. */
    private enum Kind { AIR, LIQUID, BLOCK, PLANT, INTERACTABLE, ITEM }

    private final int maxStack;
    private final Kind kind;

    Material(int maxStack, Kind kind) {
        this.maxStack = maxStack;
        this.kind = kind;
    }

    public int getMaxStackSize() {
        return maxStack;
    }

    public boolean isAir() {
        return kind == Kind.AIR;
    }

    public boolean isBlock() {
        return kind != Kind.ITEM;
    }

    public boolean isItem() {
        return kind != Kind.AIR && kind != Kind.LIQUID;
    }

    public boolean isInteractable() {
        return kind == Kind.INTERACTABLE;
    }

    /** Whether the block fills its space: not air, a liquid or a small plant. */
    public boolean isSolid() {
        return kind == Kind.BLOCK || kind == Kind.INTERACTABLE;
    }

    public static Material getMaterial(String name) {
        try {
            return valueOf(name);
        } catch (IllegalArgumentException | NullPointerException e) {
            return null;
        }
    }

    /** The material for a name as a player would type it ("minecraft:" prefix, case and spaces ignored), or null. */
    public static Material matchMaterial(String name) {
        String filtered = name.toUpperCase(Locale.ROOT);
        if (filtered.startsWith("MINECRAFT:")) {
            filtered = filtered.substring("MINECRAFT:".length());
        }
        filtered = filtered.replaceAll("\\s+", "_").replaceAll("\\W", "");
        return getMaterial(filtered);
    }
}
