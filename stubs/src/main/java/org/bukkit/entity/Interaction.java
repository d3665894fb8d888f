/* Stand-in for Paper's org.bukkit.entity.Interaction: the members ForgeHUD calls. */
package org.bukkit.entity;

public interface Interaction extends Entity {
    float getInteractionWidth();
    float getInteractionHeight();
}
