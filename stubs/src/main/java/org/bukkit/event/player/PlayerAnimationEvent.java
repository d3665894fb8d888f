/* Stand-in for Bukkit's org.bukkit.event.player.PlayerAnimationEvent. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerAnimationEvent extends CancellablePlayerEvent {
    public PlayerAnimationEvent(Player player) { super(player); }
    /**
     * Always ARM_SWING here; Paper can also report OFF_ARM_SWING.
     */
    public PlayerAnimationType getAnimationType() { return PlayerAnimationType.ARM_SWING; }
}
