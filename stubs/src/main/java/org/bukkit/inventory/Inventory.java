/* Stand-in for Bukkit's org.bukkit.inventory.Inventory: numbered slots holding item stacks. As in Paper, a
 * stack put in is copied, a stack handed out is the one in the slot, and one whose amount drops to 0 leaves
 * its slot empty. */
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.Map;
import net.kyori.adventure.text.Component;
import org.bukkit.event.inventory.InventoryType;

public class Inventory {
    private final InventoryHolder holder; private final InventoryType type; private final Component title;
    protected final ItemStack[] items;
    public Inventory(InventoryHolder holder, InventoryType type, int size, Component title) { this.holder = holder; this.type = type; this.items = new ItemStack[size]; this.title = title; }
    public InventoryHolder getHolder() { return holder; }
    public InventoryType getType() { return type; }
    public Component title() { return title; }
    public int getSize() { return items.length; }
    public ItemStack getItem(int slot) { sweep(); return items[slot]; }
    public void setItem(int slot, ItemStack item) { items[slot] = item == null || item.isEmpty() ? null : item.clone(); }
    public ItemStack[] getContents() { sweep(); return items.clone(); }
    protected void sweep() { for (int i = 0; i < items.length; i++) if (items[i] != null && items[i].isEmpty()) items[i] = null; }
    public void clear() { java.util.Arrays.fill(items, null); }
    public boolean isEmpty() { sweep(); for (ItemStack i : items) if (i != null) return false; return true; }
    protected int storageSize() { return items.length; }
    /** Stacks onto similar items first, then fills empty slots; returns what did not fit by argument index. */
    public Map<Integer, ItemStack> addItem(ItemStack... add) {
        Map<Integer, ItemStack> left = new HashMap<>();
        sweep();
        for (int a = 0; a < add.length; a++) {
            ItemStack item = add[a].clone();
            for (int i = 0; i < storageSize() && item.getAmount() > 0; i++)
                if (items[i] != null && items[i].isSimilar(item)) { int move = Math.min(item.getAmount(), item.getMaxStackSize() - items[i].getAmount()); if (move > 0) { items[i].setAmount(items[i].getAmount() + move); item.setAmount(item.getAmount() - move); } }
            for (int i = 0; i < storageSize() && item.getAmount() > 0; i++)
                if (items[i] == null) { ItemStack put = item.clone(); put.setAmount(Math.min(item.getAmount(), item.getMaxStackSize())); items[i] = put; item.setAmount(item.getAmount() - put.getAmount()); }
            if (item.getAmount() > 0) left.put(a, item);
        }
        return left;
    }
}
