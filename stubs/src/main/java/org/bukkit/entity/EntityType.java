/* Stand-in for Paper's org.bukkit.entity.EntityType: the members ForgeHUD calls. */
package org.bukkit.entity;

public enum EntityType { PLAYER, ZOMBIE, SKELETON, HUSK, PIG, COW, VILLAGER, WANDERING_TRADER, WOLF, ARMOR_STAND, TEXT_DISPLAY, ITEM_DISPLAY, BLOCK_DISPLAY, INTERACTION, FALLING_BLOCK, ITEM, ARROW }
