/* Stand-in helper: the cancelled flag that Bukkit's cancellable events each keep. */
package org.bukkit.event;

public abstract class CancellableEvent extends Event implements Cancellable {
    private boolean cancelled;
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
