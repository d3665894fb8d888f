/* Stand-in for Bukkit's org.bukkit.Material: the materials ForgeHUD and its stand-ins name. */
package org.bukkit;

import java.util.Locale;
import org.bukkit.block.data.BlockData;

public enum Material {
    AIR(true, false, 64),
    APPLE(false, false, 64),
    ARROW(false, false, 64),
    BARRIER(false, false, 64),
    BELL(true, true, 64),
    BLACK_CONCRETE(true, true, 64),
    BLACK_STAINED_GLASS_PANE(true, true, 64),
    BLAZE_ROD(false, false, 64),
    BONE_BLOCK(true, true, 64),
    BOOK(false, false, 64),
    BOW(false, false, 1),
    BREAD(false, false, 64),
    CARVED_PUMPKIN(true, true, 64),
    CHEST(true, true, 64),
    CLOCK(false, false, 1),
    COBBLED_DEEPSLATE(true, true, 64),
    COMPARATOR(true, false, 64),
    COMPASS(false, false, 1),
    COOKED_PORKCHOP(false, false, 64),
    CROSSBOW(false, false, 1),
    CYAN_STAINED_GLASS(true, true, 64),
    ENDER_EYE(false, false, 64),
    FEATHER(false, false, 64),
    GLASS(true, true, 64),
    GOLDEN_HELMET(false, false, 1),
    HAY_BLOCK(true, true, 64),
    IRON_SWORD(false, false, 1),
    LANTERN(true, false, 64),
    LEATHER_BOOTS(false, false, 1),
    LEATHER_CHESTPLATE(false, false, 1),
    LEATHER_LEGGINGS(false, false, 1),
    LIGHT_BLUE_CONCRETE(true, true, 64),
    LIGHT_BLUE_STAINED_GLASS(true, true, 64),
    LIME_CONCRETE(true, true, 64),
    LIME_DYE(false, false, 64),
    LIME_STAINED_GLASS(true, true, 64),
    MACE(false, false, 1),
    NETHERITE_AXE(false, false, 1),
    NETHERITE_BOOTS(false, false, 1),
    NETHERITE_CHESTPLATE(false, false, 1),
    NETHERITE_HELMET(false, false, 1),
    NETHERITE_HOE(false, false, 1),
    NETHERITE_LEGGINGS(false, false, 1),
    NETHERITE_PICKAXE(false, false, 1),
    NETHERITE_SHOVEL(false, false, 1),
    NETHERITE_SWORD(false, false, 1),
    OAK_DOOR(true, false, 64),
    ORANGE_STAINED_GLASS(true, true, 64),
    PAPER(false, false, 64),
    PLAYER_HEAD(true, false, 64),
    POTION(false, false, 1),
    PURPLE_STAINED_GLASS(true, true, 64),
    /**
     * In Bukkit, REDSTONE is the dust item and is not a block, since the placed wire is
     * REDSTONE_WIRE; this stub marks it as a block.
     */
    REDSTONE(true, false, 64),
    RED_CONCRETE(true, true, 64),
    RED_DYE(false, false, 64),
    RED_STAINED_GLASS(true, true, 64),
    SHIELD(false, false, 1),
    SPYGLASS(false, false, 1),
    STONE(true, true, 64),
    TNT(true, true, 64),
    TOTEM_OF_UNDYING(false, false, 1),
    WHITE_CONCRETE(true, true, 64),
    WHITE_STAINED_GLASS(true, true, 64),
    WRITABLE_BOOK(false, false, 1),
    YELLOW_STAINED_GLASS(true, true, 64);

    private final boolean block, solid;
    private final int maxStack;
    Material(boolean block, boolean solid, int maxStack) { this.block = block; this.solid = solid; this.maxStack = maxStack; }
    public boolean isAir() { return this == AIR; }
    public boolean isBlock() { return block; }
    public boolean isSolid() { return solid; }
    public int getMaxStackSize() { return maxStack; }
    public BlockData createBlockData() { return () -> this; }
    public NamespacedKey getKey() { return new NamespacedKey("minecraft", name().toLowerCase(Locale.ROOT)); }
    public static Material matchMaterial(String name) {
        // A null name throws NullPointerException here, where Bukkit rejects it with
        // IllegalArgumentException.
        String n = name.trim().toUpperCase(Locale.ROOT).replaceFirst("^MINECRAFT:", "").replace(' ', '_');
        try { return valueOf(n); } catch (IllegalArgumentException e) { return null; }
    }
}
