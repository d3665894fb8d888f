/* Stand-in for Bukkit's org.bukkit.potion.PotionEffect. */
package org.bukkit.potion;

/**
 * Unlike Bukkit, a null type is accepted without error.
 */
public record PotionEffect(PotionEffectType getType, int getDuration, int getAmplifier, boolean isAmbient, boolean hasParticles, boolean hasIcon) {
    public PotionEffect(PotionEffectType type, int duration, int amplifier) { this(type, duration, amplifier, false, true, true); }
    public PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient) { this(type, duration, amplifier, ambient, true, true); }
    public PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient, boolean particles) { this(type, duration, amplifier, ambient, particles, true); }
}
