/* Stand-in for Paper's io.papermc.paper.datacomponent.DataComponentTypes: the components ForgeHUD sets. */
package io.papermc.paper.datacomponent;

public final class DataComponentTypes {
    /**
     * Only five of Paper's many component types exist in this stub.
     */
    public static final DataComponentType ITEM_MODEL = new DataComponentType("item_model"), TOOLTIP_STYLE = new DataComponentType("tooltip_style"),
            EQUIPPABLE = new DataComponentType("equippable"), RARITY = new DataComponentType("rarity"), DYED_COLOR = new DataComponentType("dyed_color");
    private DataComponentTypes() {}
}
