/* Stand-in for Paper's org.bukkit.attribute.AttributeInstance: a base value with keyed modifiers; as in Paper,
 * the value also counts the modifiers of the items the entity wears or holds (handed in by the entity). */
package org.bukkit.attribute;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import org.bukkit.NamespacedKey;

public class AttributeInstance {
    private final Attribute attribute;
    private double base;
    private final Map<NamespacedKey, AttributeModifier> modifiers = new LinkedHashMap<>();
    private final Supplier<Collection<AttributeModifier>> worn;
    public AttributeInstance(Attribute attribute) { this(attribute, List::of); }
    public AttributeInstance(Attribute attribute, Supplier<Collection<AttributeModifier>> worn) { this.attribute = attribute; this.base = attribute.defaultValue(); this.worn = worn; }
    public Attribute getAttribute() { return attribute; }
    public void setBaseValue(double value) { base = value; }
    public AttributeModifier getModifier(NamespacedKey key) { return modifiers.get(key); }
    public void addModifier(AttributeModifier m) { if (modifiers.putIfAbsent(m.getKey(), m) != null) throw new IllegalArgumentException("Modifier is already applied: " + m.getKey()); }
    public void removeModifier(NamespacedKey key) { modifiers.remove(key); }
    public void removeModifier(AttributeModifier m) { modifiers.remove(m.getKey()); }
    /** Vanilla's order: additions, then the scaled sum of ADD_SCALAR, then each MULTIPLY_SCALAR_1. */
    public double getValue() {
        double v = base, scalar = 0, mult = 1;
        List<AttributeModifier> all = new java.util.ArrayList<>(modifiers.values());
        all.addAll(worn.get());
        for (AttributeModifier m : all) switch (m.getOperation()) {
            case ADD_NUMBER -> v += m.getAmount();
            case ADD_SCALAR -> scalar += m.getAmount();
            case MULTIPLY_SCALAR_1 -> mult *= 1 + m.getAmount();
        }
        return v * (1 + scalar) * mult;
    }
}
