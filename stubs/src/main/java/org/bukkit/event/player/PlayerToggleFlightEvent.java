/* Stand-in for Bukkit's org.bukkit.event.player.PlayerToggleFlightEvent. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerToggleFlightEvent extends CancellablePlayerEvent {
    private final boolean flying;
    public PlayerToggleFlightEvent(Player player, boolean flying) { super(player); this.flying = flying; }
    public boolean isFlying() { return flying; }
}
