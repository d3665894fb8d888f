/* Stand-in for Bukkit's org.bukkit.inventory.EquipmentSlotGroup: the slots a modifier applies in. */
package org.bukkit.inventory;

import java.util.Set;

public final class EquipmentSlotGroup {
    public static final EquipmentSlotGroup ANY = new EquipmentSlotGroup("any", Set.of(EquipmentSlot.values())),
            MAINHAND = new EquipmentSlotGroup("mainhand", Set.of(EquipmentSlot.HAND)), OFFHAND = new EquipmentSlotGroup("offhand", Set.of(EquipmentSlot.OFF_HAND)),
            HAND = new EquipmentSlotGroup("hand", Set.of(EquipmentSlot.HAND, EquipmentSlot.OFF_HAND)), FEET = new EquipmentSlotGroup("feet", Set.of(EquipmentSlot.FEET)),
            LEGS = new EquipmentSlotGroup("legs", Set.of(EquipmentSlot.LEGS)), CHEST = new EquipmentSlotGroup("chest", Set.of(EquipmentSlot.CHEST)),
            HEAD = new EquipmentSlotGroup("head", Set.of(EquipmentSlot.HEAD)), BODY = new EquipmentSlotGroup("body", Set.of(EquipmentSlot.BODY)),
            ARMOR = new EquipmentSlotGroup("armor", Set.of(EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD));
    private final String name; private final Set<EquipmentSlot> slots;
    private EquipmentSlotGroup(String name, Set<EquipmentSlot> slots) { this.name = name; this.slots = slots; }
    public boolean test(EquipmentSlot slot) { return slots.contains(slot); }
    @Override public String toString() { return name; }
}
