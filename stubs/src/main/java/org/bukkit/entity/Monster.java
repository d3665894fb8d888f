/* Stand-in for Paper's org.bukkit.entity.Monster: the members ForgeHUD calls. */
package org.bukkit.entity;

public interface Monster extends Mob {
}
