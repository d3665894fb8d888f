/* Stand-in for Bukkit's org.bukkit.scheduler.BukkitTask: a task due at a tick, repeating or not. */
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public class BukkitTask {
    final Plugin owner; final Runnable body; final long period; long due; boolean cancelled;
    BukkitTask(Plugin owner, Runnable body, long due, long period) { this.owner = owner; this.body = body; this.due = due; this.period = period; }
    public Plugin getOwner() { return owner; }
    public boolean isCancelled() { return cancelled; }
    public void cancel() { cancelled = true; }
}
