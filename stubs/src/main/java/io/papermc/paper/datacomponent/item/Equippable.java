/* Stand-in for Paper's io.papermc.paper.datacomponent.item.Equippable: slot and armour asset. */
package io.papermc.paper.datacomponent.item;

import net.kyori.adventure.key.Key;
import org.bukkit.inventory.EquipmentSlot;

public record Equippable(EquipmentSlot slot, Key assetId) {
    public static Builder equippable(EquipmentSlot slot) { return new Builder(slot); }
    /**
     * Only the asset id can be set, unlike Paper's fuller builder.
     */
    public static final class Builder {
        private final EquipmentSlot slot; private Key asset;
        Builder(EquipmentSlot slot) { this.slot = slot; }
        public Builder assetId(Key asset) { this.asset = asset; return this; }
        public Equippable build() { return new Equippable(slot, asset); }
    }
}
