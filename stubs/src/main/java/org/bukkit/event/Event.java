/* Stand-in for Bukkit's org.bukkit.event.Event: the base of every event the stand-in fires. */
package org.bukkit.event;

public abstract class Event {
    public String getEventName() { return getClass().getSimpleName(); }
}
