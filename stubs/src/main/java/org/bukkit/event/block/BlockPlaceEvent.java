/* Stand-in for Bukkit's org.bukkit.event.block.BlockPlaceEvent. */
package org.bukkit.event.block;

import org.bukkit.entity.Player;
import org.bukkit.event.CancellableEvent;
import org.bukkit.inventory.ItemStack;

public class BlockPlaceEvent extends CancellableEvent {
    private final Player player; private final ItemStack item;
    public BlockPlaceEvent(Player player, ItemStack item) { this.player = player; this.item = item; }
    public Player getPlayer() { return player; }
    public ItemStack getItemInHand() { return item; }
}
