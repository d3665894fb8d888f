/*
 * Defines an abstract base for a playable class. Subclasses must supply identity, a ResourceSpec,
 * the skill list, passives, a weapon and cast logic. The event hooks default to doing nothing, so
 * a subclass overrides only the ones it needs. Hero reads resource() and pipMax() to clamp its own
 * values, and the lookup helpers scan skills() on every call.
 */
package local.forgehud.api;

import java.util.List;

import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.ItemStack;

/** Base class for a playable class. */
public abstract class ForgeClass {

    // ---- identity ----
    public abstract String id();
    public abstract String displayName();
    public abstract String color();
    public abstract String tagline();
    public abstract Material menuIcon();
    public abstract Color armorColor();

    // ---- resource system ----
    public abstract ResourceSpec resource();

    // ---- abilities: slot 6 is the ultimate ----
    public abstract List<SkillDef> skills();

    // ---- rules of the class ----
    public abstract List<String> passives();

    // ---- kit ----
    public abstract ItemStack weapon(Hero hero);
    /**
     * Returns null unless a subclass overrides it with an item.
     */
    public ItemStack offhand(Hero hero) { return null; }

    // ---- the abilities themselves ----
    /** @return true if the cast went off */
    public abstract boolean cast(Hero hero, SkillDef skill);

    // ---- behavior hooks ----
    public boolean doubleJump() { return false; }
    public int pips(Hero hero) { return hero.pips; }
    /**
     * Hero.addPips clamps pips to 0..pipMax(), so overriding this changes the pip cap for every
     * Hero of this class.
     */
    public int pipMax() { return 5; }
    public Color pipColor() { return Color.WHITE; }
    public void equip(Hero hero) {}
    public void unequip(Hero hero) {}
    public void tick(Hero hero) {}
    public void melee(Hero hero, EntityDamageByEntityEvent e) {}
    public void specialMelee(Hero hero, Entity dragon) {}
    public void hurt(Hero hero, EntityDamageEvent e) {}
    public void kill(Hero hero, LivingEntity victim) {}

    /** Class accent color (defaults to armor color). */
    public Color accent() { return armorColor(); }

    /**
     * Returns null unless overridden.
     */
    public String[] augment(String name) { return null; }

    // ---- helpers available to subclasses ----
    public SkillDef skill(String id) {
        // Linear, case-insensitive match on id that returns the first hit, or null when nothing
        // matches.
        for (SkillDef s : skills()) if (s.id().equalsIgnoreCase(id)) return s;
        return null;
    }

    public SkillDef bySlot(int slot) {
        // Returns the first skill in that slot, or null when the slot is empty; slot 6 holds the
        // ultimate.
        for (SkillDef s : skills()) if (s.slot() == slot) return s;
        return null;
    }
}
