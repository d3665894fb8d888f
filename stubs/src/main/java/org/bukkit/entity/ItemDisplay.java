/* Stand-in for Paper's org.bukkit.entity.ItemDisplay: the members ForgeHUD calls. */
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public interface ItemDisplay extends Display {
    ItemStack getItemStack();
    void setItemStack(ItemStack item);
    void setItemDisplayTransform(ItemDisplayTransform transform);

    enum ItemDisplayTransform { NONE, HEAD, GUI, GROUND, FIXED }
}
