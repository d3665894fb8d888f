/* Stand-in for Paper's org.bukkit.entity.Mob: the members ForgeHUD calls. */
package org.bukkit.entity;

public interface Mob extends LivingEntity {
    void setAware(boolean aware);
    void setTarget(LivingEntity target);
    LivingEntity getTarget();
}
