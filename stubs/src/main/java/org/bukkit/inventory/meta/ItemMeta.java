/* Stand-in for Paper's org.bukkit.inventory.meta.ItemMeta: the members ForgeHUD calls. */
package org.bukkit.inventory.meta;

import com.google.common.collect.Multimap;
import java.util.List;
import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataContainer;

public interface ItemMeta extends Cloneable {
    String getDisplayName();
    void setDisplayName(String name);
    List<String> getLore();
    void setLore(List<String> lore);
    boolean hasLore();
    void addItemFlags(ItemFlag... flags);
    boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLimits);
    void setUnbreakable(boolean unbreakable);
    void setEnchantmentGlintOverride(Boolean glint);
    void setMaxStackSize(Integer size);
    void setItemModel(NamespacedKey model);
    void setAttributeModifiers(Multimap<Attribute, AttributeModifier> modifiers);
    boolean addAttributeModifier(Attribute attribute, AttributeModifier modifier);
    Multimap<Attribute, AttributeModifier> getAttributeModifiers();
    PersistentDataContainer getPersistentDataContainer();
    ItemMeta clone();
}
