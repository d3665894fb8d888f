/* Stand-in for Paper's org.bukkit.entity.LivingEntity: the members ForgeHUD calls. */
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.Attribute;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public interface LivingEntity extends Entity {
    double getHealth();
    void setHealth(double health);
    AttributeInstance getAttribute(Attribute attribute);
    void damage(double amount);
    void damage(double amount, Entity source);
    EntityEquipment getEquipment();
    Location getEyeLocation();
    boolean addPotionEffect(PotionEffect effect);
    void removePotionEffect(PotionEffectType type);
    boolean hasPotionEffect(PotionEffectType type);
    void setAI(boolean ai);
    void setInvisible(boolean invisible);
    boolean isInvisible();
    void setNoDamageTicks(int ticks);
    void setRemoveWhenFarAway(boolean remove);
    double getAbsorptionAmount();
    Player getKiller();
}
