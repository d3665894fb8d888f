/* Stand-in for Bukkit's org.bukkit.inventory.InventoryView: the open top inventory over the
 * player's own; raw slots past the top one count storage 9-35 and then the hotbar 0-8. In the player's
 * own (CRAFTING) view, as in Paper: raw 0 result, 1-4 grid, 5-8 head, chest, legs, feet, 9-35 storage,
 * 36-44 hotbar, 45 offhand. */
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public class InventoryView {
    private final Inventory top; private final HumanEntity player;
    public InventoryView(Inventory top, HumanEntity player) { this.top = top; this.player = player; }
    public Inventory getTopInventory() { return top; }
    public HumanEntity getPlayer() { return player; }
    /** Nothing is ever held on the stand-in's cursor. */
    public ItemStack getCursor() { return null; }
    private static final EquipmentSlot[] ARMOUR = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};
    /** The player inventory's slot for a raw slot past the top inventory. */
    public int bottomSlot(int raw) {
        boolean own = top.getType() == org.bukkit.event.inventory.InventoryType.CRAFTING;
        if (own && raw >= 5 && raw <= 8) return PlayerInventory.index(ARMOUR[raw - 5], 0);
        if (own && raw == 45) return PlayerInventory.index(EquipmentSlot.OFF_HAND, 0);
        int i = raw - (own ? 9 : top.getSize());
        return i < 27 ? i + 9 : i - 27;
    }
    public ItemStack getItem(int raw) { return raw < 0 ? null : raw < top.getSize() ? top.getItem(raw) : player.getInventory().getItem(bottomSlot(raw)); }
}
