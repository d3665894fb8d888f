/* Stand-in for Paper's org.bukkit.entity.Projectile: the members ForgeHUD calls. */
package org.bukkit.entity;

public interface Projectile extends Entity {
    Object getShooter();
}
