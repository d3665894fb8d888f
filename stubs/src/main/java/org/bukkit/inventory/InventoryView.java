/* Stand-in for Bukkit's org.bukkit.inventory.InventoryView: the open top inventory over the
 * player's own; raw slots past the top one count storage 9-35 and then the hotbar 0-8 (in the player's
 * own view, as in Paper, past its 5 crafting and 4 armour slots: raw 9-35 storage, 36-44 hotbar). */
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public class InventoryView {
    private final Inventory top; private final HumanEntity player;
    private ItemStack cursor;
    public InventoryView(Inventory top, HumanEntity player) { this.top = top; this.player = player; }
    public Inventory getTopInventory() { return top; }
    public Inventory getBottomInventory() { return player.getInventory(); }
    public HumanEntity getPlayer() { return player; }
    public ItemStack getCursor() { return cursor; }
    public void setCursor(ItemStack item) { cursor = item; }
    public int bottomSlot(int raw) { int i = raw - (top.getType() == org.bukkit.event.inventory.InventoryType.CRAFTING ? 9 : top.getSize()); return i < 27 ? i + 9 : i - 27; }
    public ItemStack getItem(int raw) { return raw < 0 ? null : raw < top.getSize() ? top.getItem(raw) : player.getInventory().getItem(bottomSlot(raw)); }
}
