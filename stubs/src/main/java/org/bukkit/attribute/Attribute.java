/* Stand-in for Paper's org.bukkit.attribute.Attribute with vanilla player defaults. */
package org.bukkit.attribute;

public enum Attribute {
    MAX_HEALTH(20), ARMOR(0), ARMOR_TOUGHNESS(0), ATTACK_DAMAGE(1), ATTACK_SPEED(4), MOVEMENT_SPEED(0.1);

    private final double base;
    Attribute(double base) { this.base = base; }
    public double defaultValue() { return base; }
}
