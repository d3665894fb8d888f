/* Stand-in for Bukkit's org.bukkit.scheduler.BukkitScheduler: runs tasks on the stand-in server's
 * ticks; a delay below 1 runs on the next tick, as Bukkit does. */
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();
    private long tick;
    private BukkitTask add(Plugin plugin, Runnable body, long delay, long period) {
        BukkitTask t = new BukkitTask(plugin, body, tick + Math.max(1, delay), period);
        tasks.add(t);
        return t;
    }
    public BukkitTask runTask(Plugin plugin, Runnable body) { return add(plugin, body, 1, -1); }
    public BukkitTask runTaskLater(Plugin plugin, Runnable body, long delay) { return add(plugin, body, delay, -1); }
    public BukkitTask runTaskTimer(Plugin plugin, Runnable body, long delay, long period) { return add(plugin, body, delay, Math.max(1, period)); }
    public void cancelTasks(Plugin plugin) { tasks.forEach(t -> { if (t.owner == plugin) t.cancelled = true; }); }
    /** One server tick: every task due now runs once, in the order it was scheduled. */
    public void tick() {
        tick++;
        for (BukkitTask t : new ArrayList<>(tasks)) {
            if (t.cancelled || t.due > tick) continue;
            try { t.body.run(); }
            catch (RuntimeException e) { t.owner.getLogger().log(Level.WARNING, "Task threw an exception", e); }
            if (t.period > 0) t.due = tick + t.period; else t.cancelled = true;
        }
        tasks.removeIf(t -> t.cancelled);
    }
}
