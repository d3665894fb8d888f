/* Stand-in for Bukkit's org.bukkit.inventory.meta.PotionMeta. */
package org.bukkit.inventory.meta;

import org.bukkit.Color;
import org.bukkit.potion.PotionEffect;

public interface PotionMeta extends ItemMeta {
    void setColor(Color color);
    boolean addCustomEffect(PotionEffect effect, boolean overwrite);
}
