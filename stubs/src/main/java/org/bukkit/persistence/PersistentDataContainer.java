/* Stand-in for Bukkit's org.bukkit.persistence.PersistentDataContainer: typed values by key. */
package org.bukkit.persistence;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.bukkit.NamespacedKey;

public class PersistentDataContainer implements Serializable {
    private final Map<String, Object> values = new LinkedHashMap<>();
    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) { values.put(key.asString(), value); }
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object v = values.get(key.asString());
        return type.getComplexType().isInstance(v) ? type.getComplexType().cast(v) : null;
    }
    public <P, C> C getOrDefault(NamespacedKey key, PersistentDataType<P, C> type, C def) { C v = get(key, type); return v == null ? def : v; }
    public boolean has(NamespacedKey key) { return values.containsKey(key.asString()); }
    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) { return get(key, type) != null; }
    public void remove(NamespacedKey key) { values.remove(key.asString()); }
    public Set<NamespacedKey> getKeys() { return values.keySet().stream().map(k -> new NamespacedKey(k.split(":")[0], k.split(":", 2)[1])).collect(Collectors.toSet()); }
    public boolean isEmpty() { return values.isEmpty(); }
    public PersistentDataContainer copy() { PersistentDataContainer c = new PersistentDataContainer(); c.values.putAll(values); return c; }
    @Override public boolean equals(Object o) { return o instanceof PersistentDataContainer p && p.values.keySet().equals(values.keySet()) && p.values.toString().equals(values.toString()); }
    @Override public int hashCode() { return values.keySet().hashCode(); }
}
