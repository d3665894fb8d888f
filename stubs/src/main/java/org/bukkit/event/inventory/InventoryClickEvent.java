/* Stand-in for Bukkit's org.bukkit.event.inventory.InventoryClickEvent: raw slots below the top
 * inventory's size are in it, the rest in the player's own inventory. */
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.CancellableEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends CancellableEvent {
    private final InventoryView view; private final int rawSlot, hotbarButton; private final ClickType click;
    public InventoryClickEvent(InventoryView view, int rawSlot, ClickType click, int hotbarButton) { this.view = view; this.rawSlot = rawSlot; this.click = click; this.hotbarButton = hotbarButton; }
    public InventoryView getView() { return view; }
    public HumanEntity getWhoClicked() { return view.getPlayer(); }
    public int getRawSlot() { return rawSlot; }
    public ClickType getClick() { return click; }
    public int getHotbarButton() { return hotbarButton; }
    public Inventory getInventory() { return view.getTopInventory(); }
    public ItemStack getCurrentItem() { return view.getItem(rawSlot); }
    /**
     * Always null in this stub, whose view holds no cursor; in Paper this is the stack on the
     * player's cursor.
     */
    public ItemStack getCursor() { return view.getCursor(); }
}
