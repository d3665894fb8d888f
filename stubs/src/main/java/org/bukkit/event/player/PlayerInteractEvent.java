/* Stand-in for Bukkit's org.bukkit.event.player.PlayerInteractEvent. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class PlayerInteractEvent extends CancellablePlayerEvent {
    private final Action action; private final ItemStack item; private final EquipmentSlot hand;
    public PlayerInteractEvent(Player player, Action action, ItemStack item, EquipmentSlot hand) { super(player); this.action = action; this.item = item; this.hand = hand; }
    public Action getAction() { return action; }
    public ItemStack getItem() { return item; }
    public EquipmentSlot getHand() { return hand; }
}
