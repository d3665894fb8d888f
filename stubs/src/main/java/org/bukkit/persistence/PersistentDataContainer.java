/* Stand-in for Bukkit's org.bukkit.persistence.PersistentDataContainer: typed values by key. As in Paper, get with
 * a type other than the stored value's throws, and byte arrays and lists go in and out as copies. */
package org.bukkit.persistence;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.bukkit.NamespacedKey;

public class PersistentDataContainer implements Serializable {
    private final Map<String, Object> values = new LinkedHashMap<>();
    /**
     * A null value is stored, so has(key) becomes true while get gives null; Bukkit rejects a null
     * value.
     */
    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) { values.put(key.asString(), copy(value)); }
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object v = values.get(key.asString());
        if (v == null) return null;
        if (!type.getComplexType().isInstance(v)) throw new IllegalArgumentException("The found tag instance (" + v.getClass().getSimpleName() + ") cannot store " + type.getComplexType().getSimpleName());
        return type.getComplexType().cast(copy(v));
    }
    private static Object copy(Object v) { return v instanceof byte[] b ? b.clone() : v instanceof java.util.List<?> l ? new java.util.ArrayList<>(l) : v; }
    public <P, C> C getOrDefault(NamespacedKey key, PersistentDataType<P, C> type, C def) { C v = get(key, type); return v == null ? def : v; }
    public boolean has(NamespacedKey key) { return values.containsKey(key.asString()); }
    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) { return type.getComplexType().isInstance(values.get(key.asString())); }
    public void remove(NamespacedKey key) { values.remove(key.asString()); }
    public Set<NamespacedKey> getKeys() { return values.keySet().stream().map(k -> new NamespacedKey(k.split(":")[0], k.split(":", 2)[1])).collect(Collectors.toSet()); }
    public boolean isEmpty() { return values.isEmpty(); }
    public PersistentDataContainer copy() { PersistentDataContainer c = new PersistentDataContainer(); c.values.putAll(values); return c; }
    @Override public boolean equals(Object o) { return o instanceof PersistentDataContainer p && p.values.keySet().equals(values.keySet()) && values.keySet().stream().allMatch(k -> java.util.Objects.deepEquals(values.get(k), p.values.get(k))); }
    @Override public int hashCode() { return values.keySet().hashCode(); }
}
