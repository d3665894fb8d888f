/* Stand-in for Bukkit's org.bukkit.event.block.Action. */
package org.bukkit.event.block;

/**
 * Only right-click actions exist here; Bukkit also has left-click and PHYSICAL.
 */
public enum Action {
    RIGHT_CLICK_BLOCK, RIGHT_CLICK_AIR;
    public boolean isRightClick() { return this == RIGHT_CLICK_AIR || this == RIGHT_CLICK_BLOCK; }
}
