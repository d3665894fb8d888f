/* Stand-in for Paper's org.bukkit.entity.Zombie: the members ForgeHUD calls. */
package org.bukkit.entity;

public interface Zombie extends Monster {
    void setAdult();
    void setShouldBurnInDay(boolean burn);
}
