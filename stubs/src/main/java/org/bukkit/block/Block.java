/* Stand-in for Bukkit's org.bukkit.block.Block: a block of the stand-in's flat world. */
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

public interface Block {
    Material getType();
    default BlockData getBlockData() { return getType().createBlockData(); }
}
