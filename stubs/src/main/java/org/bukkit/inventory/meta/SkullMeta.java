/* Stand-in for Bukkit's org.bukkit.inventory.meta.SkullMeta. */
package org.bukkit.inventory.meta;

import org.bukkit.OfflinePlayer;

public interface SkullMeta extends ItemMeta {
    boolean setOwningPlayer(OfflinePlayer owner);
}
