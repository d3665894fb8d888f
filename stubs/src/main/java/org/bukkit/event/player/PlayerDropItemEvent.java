/* Stand-in for Bukkit's org.bukkit.event.player.PlayerDropItemEvent. */
package org.bukkit.event.player;

import org.bukkit.entity.Item;
import org.bukkit.entity.Player;

public class PlayerDropItemEvent extends CancellablePlayerEvent {
    private final Item drop;
    public PlayerDropItemEvent(Player player, Item drop) { super(player); this.drop = drop; }
    public Item getItemDrop() { return drop; }
}
