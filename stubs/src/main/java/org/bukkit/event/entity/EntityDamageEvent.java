/* Stand-in for Bukkit's org.bukkit.event.entity.EntityDamageEvent; final damage is the damage here
 * (no armor or effects are modelled). */
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

public class EntityDamageEvent extends EntityEvent {
    public enum DamageCause { ENTITY_ATTACK, PROJECTILE, MAGIC, FALL, VOID, KILL, CUSTOM }
    private final DamageCause cause;
    private double damage;
    public EntityDamageEvent(Entity entity, DamageCause cause, double damage) { super(entity); this.cause = cause; this.damage = damage; }
    public DamageCause getCause() { return cause; }
    public double getDamage() { return damage; }
    public void setDamage(double damage) { this.damage = damage; }
    public double getFinalDamage() { return damage; }
}
