/* Stand-in for Bukkit's org.bukkit.event.player.PlayerToggleFlightEvent. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerToggleFlightEvent extends CancellablePlayerEvent {
    public PlayerToggleFlightEvent(Player player) { super(player); }
}
