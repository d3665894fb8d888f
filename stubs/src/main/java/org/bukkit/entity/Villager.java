/* Stand-in for Paper's org.bukkit.entity.Villager: the members ForgeHUD calls. */
package org.bukkit.entity;

public interface Villager extends Mob {
}
