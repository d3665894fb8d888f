/* Stand-in for Paper's io.papermc.paper.datacomponent.item.DyedItemColor. */
package io.papermc.paper.datacomponent.item;

import org.bukkit.Color;

public record DyedItemColor(Color color) {
    public static DyedItemColor dyedItemColor(Color color) { return new DyedItemColor(color); }
}
