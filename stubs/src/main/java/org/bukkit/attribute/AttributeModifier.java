/* Stand-in for Paper's org.bukkit.attribute.AttributeModifier: key, amount, operation and slot group. */
package org.bukkit.attribute;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.EquipmentSlotGroup;

public class AttributeModifier {
    public enum Operation { ADD_NUMBER, ADD_SCALAR, MULTIPLY_SCALAR_1 }
    private final NamespacedKey key; private final double amount; private final Operation operation; private final EquipmentSlotGroup slot;
    public AttributeModifier(NamespacedKey key, double amount, Operation operation) { this(key, amount, operation, EquipmentSlotGroup.ANY); }
    /**
     * This stub accepts a null key, operation or slot group, unlike Paper, which rejects each with
     * an IllegalArgumentException.
     */
    public AttributeModifier(NamespacedKey key, double amount, Operation operation, EquipmentSlotGroup slot) { this.key = key; this.amount = amount; this.operation = operation; this.slot = slot; }
    public NamespacedKey getKey() { return key; }
    public double getAmount() { return amount; }
    public Operation getOperation() { return operation; }
    public EquipmentSlotGroup getSlotGroup() { return slot; }
    @Override public boolean equals(Object o) { return o instanceof AttributeModifier m && m.key.equals(key) && m.amount == amount && m.operation == operation && m.slot == slot; }
    @Override public int hashCode() { return java.util.Objects.hash(key, amount, operation); }
}
