/* Stand-in for Bukkit's org.bukkit.event.player.PlayerSwapHandItemsEvent. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerSwapHandItemsEvent extends CancellablePlayerEvent {
    public PlayerSwapHandItemsEvent(Player player) { super(player); }
}
