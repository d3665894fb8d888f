/* Stand-in for Bukkit's org.bukkit.inventory.PlayerInventory: slots 0-8 hotbar, 9-35 storage,
 * 36-39 boots, leggings, chestplate, helmet, 40 offhand; never null where Bukkit returns empty air. */
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryType;

public class PlayerInventory extends Inventory implements EntityEquipment {
    private int held;
    public PlayerInventory(InventoryHolder holder) { super(holder, InventoryType.PLAYER, 41, Component.text("Inventory")); }
    @Override protected int storageSize() { return 36; }
    public int getHeldItemSlot() { return held; }
    /**
     * Any int is accepted here, while Bukkit throws for a slot outside 0-8.
     */
    public void setHeldItemSlot(int slot) { held = slot; }
    static int index(EquipmentSlot slot, int held) {
        return switch (slot) { case HAND -> held; case OFF_HAND -> 40; case FEET -> 36; case LEGS -> 37; case CHEST -> 38; case HEAD -> 39; case BODY -> -1; };
    }
    @Override public ItemStack getItem(EquipmentSlot slot) { sweep(); int i = index(slot, held); ItemStack s = i < 0 ? null : items[i]; return s == null ? new ItemStack(Material.AIR) : s; }
    @Override public void setItem(EquipmentSlot slot, ItemStack item) { int i = index(slot, held); if (i >= 0) setItem(i, item); }
    @Override public ItemStack[] getArmorContents() { sweep(); return new ItemStack[]{items[36], items[37], items[38], items[39]}; }
}
