/* Stand-in for Bukkit's org.bukkit.potion.PotionEffectType: the effects ForgeHUD names. */
package org.bukkit.potion;

/**
 * Only fifteen types exist and none can be looked up by name; Bukkit's type has every vanilla
 * effect and static lookups such as getByName.
 */
public final class PotionEffectType {
    public static final PotionEffectType ABSORPTION = new PotionEffectType("ABSORPTION");
    public static final PotionEffectType FIRE_RESISTANCE = new PotionEffectType("FIRE_RESISTANCE");
    public static final PotionEffectType HASTE = new PotionEffectType("HASTE");
    public static final PotionEffectType HEALTH_BOOST = new PotionEffectType("HEALTH_BOOST");
    public static final PotionEffectType INSTANT_HEALTH = new PotionEffectType("INSTANT_HEALTH");
    public static final PotionEffectType INVISIBILITY = new PotionEffectType("INVISIBILITY");
    public static final PotionEffectType JUMP_BOOST = new PotionEffectType("JUMP_BOOST");
    public static final PotionEffectType NIGHT_VISION = new PotionEffectType("NIGHT_VISION");
    public static final PotionEffectType POISON = new PotionEffectType("POISON");
    public static final PotionEffectType REGENERATION = new PotionEffectType("REGENERATION");
    public static final PotionEffectType RESISTANCE = new PotionEffectType("RESISTANCE");
    public static final PotionEffectType SLOWNESS = new PotionEffectType("SLOWNESS");
    public static final PotionEffectType SPEED = new PotionEffectType("SPEED");
    public static final PotionEffectType STRENGTH = new PotionEffectType("STRENGTH");
    public static final PotionEffectType WITHER = new PotionEffectType("WITHER");
    private final String name;
    private PotionEffectType(String name) { this.name = name; }
    public String getName() { return name; }
    @Override public String toString() { return name; }
}
