/* Stand-in helper: the cancelled flag of the player events that Paper lets a plugin cancel. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public abstract class CancellablePlayerEvent extends PlayerEvent implements Cancellable {
    private boolean cancelled;
    protected CancellablePlayerEvent(Player player) { super(player); }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
