/* Stand-in for Bukkit's org.bukkit.enchantments.Enchantment: the enchantments ForgeHUD names, by key. */
package org.bukkit.enchantments;

import java.util.Locale;
import org.bukkit.NamespacedKey;

public final class Enchantment {
    public static final Enchantment EFFICIENCY = new Enchantment("EFFICIENCY");
    public static final Enchantment FIRE_ASPECT = new Enchantment("FIRE_ASPECT");
    public static final Enchantment FLAME = new Enchantment("FLAME");
    public static final Enchantment FORTUNE = new Enchantment("FORTUNE");
    public static final Enchantment INFINITY = new Enchantment("INFINITY");
    public static final Enchantment KNOCKBACK = new Enchantment("KNOCKBACK");
    public static final Enchantment LOOTING = new Enchantment("LOOTING");
    public static final Enchantment MENDING = new Enchantment("MENDING");
    public static final Enchantment MULTISHOT = new Enchantment("MULTISHOT");
    public static final Enchantment PIERCING = new Enchantment("PIERCING");
    public static final Enchantment POWER = new Enchantment("POWER");
    public static final Enchantment PUNCH = new Enchantment("PUNCH");
    public static final Enchantment QUICK_CHARGE = new Enchantment("QUICK_CHARGE");
    public static final Enchantment SHARPNESS = new Enchantment("SHARPNESS");
    public static final Enchantment SWEEPING_EDGE = new Enchantment("SWEEPING_EDGE");
    public static final Enchantment UNBREAKING = new Enchantment("UNBREAKING");
    private final NamespacedKey key;
    private Enchantment(String name) { key = new NamespacedKey("minecraft", name.toLowerCase(Locale.ROOT)); }
    public NamespacedKey getKey() { return key; }
    @Override public String toString() { return key.asString(); }
}
