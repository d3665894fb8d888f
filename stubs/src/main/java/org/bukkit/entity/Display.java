/* Stand-in for Paper's org.bukkit.entity.Display: the members ForgeHUD calls. */
package org.bukkit.entity;

import org.bukkit.Color;
import org.bukkit.util.Transformation;

public interface Display extends Entity {
    void setTransformation(Transformation transformation);
    void setInterpolationDuration(int ticks);
    void setInterpolationDelay(int ticks);
    void setTeleportDuration(int ticks);
    void setBillboard(Billboard billboard);
    void setBrightness(Brightness brightness);
    void setViewRange(float range);
    void setShadowRadius(float radius);
    void setShadowStrength(float strength);
    void setDisplayWidth(float width);
    void setDisplayHeight(float height);
    void setGlowColorOverride(Color color);

    enum Billboard { FIXED, VERTICAL, HORIZONTAL, CENTER }

    /**
     * Accepts any light level; Bukkit's Brightness throws outside 0 to 15.
     */
    record Brightness(int getBlockLight, int getSkyLight) {}
}
