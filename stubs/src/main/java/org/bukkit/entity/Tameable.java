/* Stand-in for Paper's org.bukkit.entity.Tameable: the members ForgeHUD calls. */
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;

public interface Tameable extends Mob {
    OfflinePlayer getOwner();
}
