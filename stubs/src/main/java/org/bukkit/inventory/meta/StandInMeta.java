/* The stand-in's ItemMeta: one class that keeps every field; potions, leather armour and player
 * heads get the subclass whose interface Bukkit gives them. Serializable for saved inventories. */
package org.bukkit.inventory.meta;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.potion.PotionEffect;

public class StandInMeta implements ItemMeta, Serializable {
    private String name, model;
    private List<String> lore;
    private EnumSet<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private Map<String, Integer> enchants = new LinkedHashMap<>();
    private boolean unbreakable;
    private Boolean glint;
    private Integer maxStack;
    private transient Multimap<Attribute, AttributeModifier> modifiers;
    private PersistentDataContainer pdc = new PersistentDataContainer();
    transient Color color;
    transient List<PotionEffect> effects = new ArrayList<>();
    transient OfflinePlayer owner;

    public static StandInMeta of(Material type) {
        String n = type.name();
        // Tipped arrows get plain meta here, while Bukkit gives them PotionMeta.
        return n.endsWith("POTION") ? new Potion() : n.startsWith("LEATHER_") ? new Leather() : type == Material.PLAYER_HEAD ? new Skull() : new StandInMeta();
    }
    public Integer maxStack() { return maxStack; }
    public Boolean glint() { return glint; }
    @Override public String getDisplayName() { return name; }
    @Override public void setDisplayName(String name) { this.name = name; }
    @Override public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }
    @Override public void setLore(List<String> lore) { this.lore = lore == null ? null : new ArrayList<>(lore); }
    @Override public boolean hasLore() { return lore != null && !lore.isEmpty(); }
    @Override public void addItemFlags(ItemFlag... f) { flags.addAll(List.of(f)); }
    /**
     * ignoreLimits is ignored and any level is stored, while Bukkit refuses a level outside the
     * enchantment's range unless ignoreLimits is true.
     */
    @Override public boolean addEnchant(Enchantment e, int level, boolean ignoreLimits) { return !Objects.equals(enchants.put(e.getKey().getKey(), level), level); }
    @Override public void setUnbreakable(boolean unbreakable) { this.unbreakable = unbreakable; }
    @Override public void setEnchantmentGlintOverride(Boolean glint) { this.glint = glint; }
    @Override public void setMaxStackSize(Integer size) { maxStack = size; }
    @Override public void setItemModel(NamespacedKey key) { model = key == null ? null : key.asString(); }
    @Override public void setAttributeModifiers(Multimap<Attribute, AttributeModifier> m) { modifiers = m == null ? null : LinkedHashMultimap.create(m); }
    @Override public boolean addAttributeModifier(Attribute a, AttributeModifier m) { if (modifiers == null) modifiers = LinkedHashMultimap.create(); return modifiers.put(a, m); }
    @Override public Multimap<Attribute, AttributeModifier> getAttributeModifiers() { return modifiers == null ? null : LinkedHashMultimap.create(modifiers); }
    @Override public PersistentDataContainer getPersistentDataContainer() { return pdc; }
    @Override public StandInMeta clone() {
        try {
            StandInMeta c = (StandInMeta) super.clone();
            c.lore = lore == null ? null : new ArrayList<>(lore); c.flags = EnumSet.copyOf(flags); c.enchants = new LinkedHashMap<>(enchants);
            c.modifiers = modifiers == null ? null : LinkedHashMultimap.create(modifiers); c.pdc = pdc.copy(); c.effects = new ArrayList<>(effects == null ? List.of() : effects);
            return c;
        } catch (CloneNotSupportedException e) { throw new AssertionError(e); }
    }
    /** Every kept field, as Paper's meta comparison does (so isSimilar and addItem stack alike). */
    @Override public boolean equals(Object o) {
        return o instanceof StandInMeta m && m.getClass() == getClass() && Objects.equals(m.name, name) && Objects.equals(m.lore, lore) && Objects.equals(m.model, model) && m.pdc.equals(pdc)
                && m.enchants.equals(enchants) && m.flags.equals(flags) && Objects.equals(mods(m.modifiers), mods(modifiers)) && m.unbreakable == unbreakable && Objects.equals(m.glint, glint)
                && Objects.equals(m.maxStack, maxStack) && Objects.equals(m.color, color) && Objects.equals(effects(m.effects), effects(effects)) && Objects.equals(owner(m.owner), owner(owner));
    }
    private static Object owner(OfflinePlayer p) { return p == null ? null : p.getUniqueId(); }
    private static Object mods(Multimap<Attribute, AttributeModifier> m) { return m == null || m.isEmpty() ? null : m; }
    private static List<PotionEffect> effects(List<PotionEffect> e) { return e == null ? List.of() : e; }
    @Override public int hashCode() { return Objects.hash(name, lore, model, enchants, flags, unbreakable, glint, maxStack, color, effects(effects)); }

    static class Potion extends StandInMeta implements PotionMeta {
        @Override public void setColor(Color c) { color = c; }
        /**
         * overwrite is ignored and a second effect of the same type is appended, while Bukkit
         * replaces it when overwrite is true and returns false otherwise.
         */
        @Override public boolean addCustomEffect(PotionEffect e, boolean overwrite) { return effects.add(e); }
    }
    static class Leather extends StandInMeta implements LeatherArmorMeta {
        @Override public void setColor(Color c) { color = c; }
    }
    static class Skull extends StandInMeta implements SkullMeta {
        @Override public boolean setOwningPlayer(OfflinePlayer p) { owner = p; return true; }
    }
}
