/* Stand-in for DungeonForge's run-end event (a game's server that can't be had): fired when a run ends. */
package com.dungeonforge.api.events;

import com.dungeonforge.DungeonForge;
import org.bukkit.event.Event;

public class DungeonForgeRunEndEvent extends Event {
    private final DungeonForge.Instance instance;
    private final boolean success;
    public DungeonForgeRunEndEvent(DungeonForge.Instance instance, boolean success) { this.instance = instance; this.success = success; }
    public boolean isSuccess() { return success; }
    public DungeonForge.Instance getInstance() { return instance; }
}
