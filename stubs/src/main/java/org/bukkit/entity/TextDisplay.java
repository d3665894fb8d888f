/* Stand-in for Paper's org.bukkit.entity.TextDisplay: the members ForgeHUD calls. */
package org.bukkit.entity;

import org.bukkit.Color;

public interface TextDisplay extends Display {
    void setText(String text);
    void setShadowed(boolean shadowed);
    void setSeeThrough(boolean seeThrough);
    void setDefaultBackground(boolean background);
    void setBackgroundColor(Color color);
}
