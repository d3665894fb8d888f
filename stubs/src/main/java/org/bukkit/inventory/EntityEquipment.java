/* Stand-in for Bukkit's org.bukkit.inventory.EntityEquipment: items by equipment slot. */
package org.bukkit.inventory;

public interface EntityEquipment {
    ItemStack getItem(EquipmentSlot slot);
    void setItem(EquipmentSlot slot, ItemStack item);
    default ItemStack getItemInMainHand() { return getItem(EquipmentSlot.HAND); }
    default void setItemInMainHand(ItemStack item) { setItem(EquipmentSlot.HAND, item); }
    default ItemStack getItemInOffHand() { return getItem(EquipmentSlot.OFF_HAND); }
    default void setItemInOffHand(ItemStack item) { setItem(EquipmentSlot.OFF_HAND, item); }
    default ItemStack getHelmet() { return getItem(EquipmentSlot.HEAD); }
    default void setHelmet(ItemStack item) { setItem(EquipmentSlot.HEAD, item); }
    default ItemStack getChestplate() { return getItem(EquipmentSlot.CHEST); }
    default void setChestplate(ItemStack item) { setItem(EquipmentSlot.CHEST, item); }
    default ItemStack getLeggings() { return getItem(EquipmentSlot.LEGS); }
    default void setLeggings(ItemStack item) { setItem(EquipmentSlot.LEGS, item); }
    default ItemStack getBoots() { return getItem(EquipmentSlot.FEET); }
    default void setBoots(ItemStack item) { setItem(EquipmentSlot.FEET, item); }
    default ItemStack[] getArmorContents() { return new ItemStack[]{getBoots(), getLeggings(), getChestplate(), getHelmet()}; }
    /**
     * Drop chances are discarded here, while Bukkit stores them for a mob's equipment.
     */
    default void setHelmetDropChance(float chance) {}
    default void setChestplateDropChance(float chance) {}
    default void clear() { for (EquipmentSlot s : EquipmentSlot.values()) setItem(s, null); }
}
