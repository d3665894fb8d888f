/* Stand-in for Paper's org.bukkit.entity.FallingBlock: the members ForgeHUD calls. */
package org.bukkit.entity;

public interface FallingBlock extends Entity {
    void setDropItem(boolean drop);
    void setHurtEntities(boolean hurt);
}
