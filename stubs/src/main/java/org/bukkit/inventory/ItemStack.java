/* Stand-in for Paper's org.bukkit.inventory.ItemStack: material, amount, meta and data components. */
package org.bukkit.inventory;

import io.papermc.paper.datacomponent.DataComponentType;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.StandInMeta;

public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private StandInMeta meta;
    private Map<DataComponentType, Object> data = new LinkedHashMap<>();

    public ItemStack(Material type) { this(type, 1); }
    public ItemStack(Material type, int amount) { this.type = type; this.amount = amount; }
    public static ItemStack of(Material type) { return new ItemStack(type); }
    public static ItemStack of(Material type, int amount) { return new ItemStack(type, amount); }
    public static ItemStack empty() { return new ItemStack(Material.AIR, 0); }
    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    public boolean isEmpty() { return type == Material.AIR || amount <= 0; }
    public int getMaxStackSize() { return meta != null && meta.maxStack() != null ? meta.maxStack() : type.getMaxStackSize(); }
    public boolean hasItemMeta() { return meta != null && !isEmpty(); }
    /** A copy, as in Bukkit: changes show only after setItemMeta. Null for air. */
    public ItemMeta getItemMeta() { return type == Material.AIR ? null : meta == null ? StandInMeta.of(type) : meta.clone(); }
    /**
     * Any meta is stored and true is returned, while Bukkit returns false for meta that does not
     * fit the item's material, such as potion meta on stone.
     */
    public boolean setItemMeta(ItemMeta m) { meta = m == null ? null : ((StandInMeta) m).clone(); return true; }
    public <T> void setData(DataComponentType type, T value) { data.put(type, value); }
    public <T> T getData(DataComponentType type) { @SuppressWarnings("unchecked") T t = (T) data.get(type); return t; }
    public boolean hasData(DataComponentType type) { return data.containsKey(type); }
    public boolean isSimilar(ItemStack o) { return o != null && o.type == type && Objects.equals(o.meta, meta) && o.data.equals(data); }
    @Override public ItemStack clone() {
        try { ItemStack c = (ItemStack) super.clone(); c.meta = meta == null ? null : meta.clone(); c.data = new LinkedHashMap<>(data); return c; }
        catch (CloneNotSupportedException e) { throw new AssertionError(e); }
    }
    @Override public boolean equals(Object o) { return o instanceof ItemStack i && isSimilar(i) && i.amount == amount; }
    @Override public int hashCode() { return Objects.hash(type, amount); }
    @Override public String toString() { return amount + "x " + type + (meta != null && meta.getDisplayName() != null ? " " + meta.getDisplayName() : ""); }

    /** Stand-in for Paper's byte deserialisation: Java serialisation of the item count, then each stack as {material name, amount, meta} or null. */
    public static ItemStack[] deserializeItemsFromBytes(byte[] bytes) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            ItemStack[] out = new ItemStack[in.readInt()];
            for (int i = 0; i < out.length; i++) if (in.readObject() instanceof Object[] a) { out[i] = new ItemStack(Material.valueOf((String) a[0]), (Integer) a[1]); out[i].meta = (StandInMeta) a[2]; }
            return out;
        } catch (IOException | ClassNotFoundException e) { throw new IllegalArgumentException(e); }
    }
}
