/* Stand-in for Bukkit's org.bukkit.event.player.PlayerResourcePackStatusEvent. */
package org.bukkit.event.player;

import java.util.UUID;
import org.bukkit.entity.Player;

public class PlayerResourcePackStatusEvent extends PlayerEvent {
    public enum Status { SUCCESSFULLY_LOADED, DECLINED, FAILED_DOWNLOAD, ACCEPTED, DOWNLOADED, INVALID_URL, FAILED_RELOAD, DISCARDED }
    private final UUID id; private final Status status;
    public PlayerResourcePackStatusEvent(Player player, UUID id, Status status) { super(player); this.id = id; this.status = status; }
    public UUID getID() { return id; }
    public Status getStatus() { return status; }
}
