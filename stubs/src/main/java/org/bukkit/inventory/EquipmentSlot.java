/* Stand-in for Bukkit's org.bukkit.inventory.EquipmentSlot. */
package org.bukkit.inventory;

public enum EquipmentSlot {
    HAND, OFF_HAND, FEET, LEGS, CHEST, HEAD, BODY;
    public EquipmentSlotGroup getGroup() {
        return switch (this) { case HAND -> EquipmentSlotGroup.MAINHAND; case OFF_HAND -> EquipmentSlotGroup.OFFHAND; case FEET -> EquipmentSlotGroup.FEET;
            case LEGS -> EquipmentSlotGroup.LEGS; case CHEST -> EquipmentSlotGroup.CHEST; case HEAD -> EquipmentSlotGroup.HEAD; case BODY -> EquipmentSlotGroup.BODY; };
    }
}
