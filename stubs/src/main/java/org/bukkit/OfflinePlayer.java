/* Stand-in for Paper's org.bukkit.OfflinePlayer: the members ForgeHUD calls. */
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    UUID getUniqueId();
    String getName();
    boolean isOnline();
}
