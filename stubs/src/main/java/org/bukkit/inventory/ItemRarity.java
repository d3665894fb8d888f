/* Stand-in for Bukkit's org.bukkit.inventory.ItemRarity. */
package org.bukkit.inventory;

public enum ItemRarity { COMMON, UNCOMMON, RARE, EPIC }
