/* Stand-in for Bukkit's org.bukkit.block.data.BlockData: only its material. */
package org.bukkit.block.data;

import org.bukkit.Material;

public interface BlockData {
    Material getMaterial();
}
