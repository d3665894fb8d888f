/* Stand-in for Bukkit's org.bukkit.configuration.MemorySection: dotted paths over nested maps, with
 * the values of a defaults section used where a path has none (as Bukkit does when no default is passed). */
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    protected MemorySection defaults;

    private MemorySection section(String path, boolean create) {
        MemorySection s = this;
        String[] parts = path.split("\\.");
        for (int i = 0; i < parts.length - 1; i++) {
            Object o = s.map.get(parts[i]);
            if (!(o instanceof MemorySection)) { if (!create) return null; o = new MemorySection(); s.map.put(parts[i], o); }
            s = (MemorySection) o;
        }
        return s;
    }
    private static String last(String path) { return path.substring(path.lastIndexOf('.') + 1); }
    /** Wraps YAML maps as sections, as Bukkit does while loading. */
    protected static Object wrap(Object value) {
        if (!(value instanceof Map<?, ?> m)) return value;
        MemorySection s = new MemorySection();
        m.forEach((k, v) -> s.map.put(String.valueOf(k), wrap(v)));
        return s;
    }
    protected static Object unwrap(Object value) {
        if (!(value instanceof MemorySection s)) return value;
        Map<String, Object> out = new LinkedHashMap<>();
        s.map.forEach((k, v) -> out.put(k, unwrap(v)));
        return out;
    }
    private Object own(String path) { MemorySection s = section(path, false); return s == null ? null : s.map.get(last(path)); }

    /**
     * Lists only the keys this section holds; Bukkit also adds the defaults' keys when the root's
     * copyDefaults option is on.
     */
    @Override public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        map.forEach((k, v) -> { keys.add(k); if (deep && v instanceof MemorySection s) s.getKeys(true).forEach(x -> keys.add(k + "." + x)); });
        return keys;
    }
    @Override public boolean contains(String path) { return get(path) != null; }
    @Override public Object get(String path) { Object v = own(path); return v != null || defaults == null ? v : defaults.get(path); }
    @Override public Object get(String path, Object def) { Object v = own(path); return v == null ? def : v; }
    @Override public void set(String path, Object value) {
        MemorySection s = section(path, true);
        if (value == null) s.map.remove(last(path)); else s.map.put(last(path), wrap(value));
    }
    @Override public ConfigurationSection getConfigurationSection(String path) {
        Object v = own(path);
        if (v instanceof MemorySection s) { if (defaults != null && s.defaults == null && defaults.own(path) instanceof MemorySection d) s.defaults = d; return s; }
        // Where only the defaults hold a section at this path, this stub returns that defaults
        // section itself, so writes through it change the defaults; Bukkit instead creates a new
        // empty section at the path in this configuration.
        return v == null && defaults != null ? defaults.getConfigurationSection(path) : null;
    }
    @Override public ConfigurationSection createSection(String path) { MemorySection s = new MemorySection(); section(path, true).map.put(last(path), s); return s; }
    @Override public String getString(String path) { return getString(path, null, get(path)); }
    @Override public String getString(String path, String def) { return getString(path, def, own(path)); }
    private static String getString(String path, String def, Object v) { return v == null || v instanceof MemorySection ? def : String.valueOf(v); }
    @Override public int getInt(String path) { return get(path) instanceof Number n ? n.intValue() : 0; }
    @Override public int getInt(String path, int def) { return own(path) instanceof Number n ? n.intValue() : def; }
    @Override public double getDouble(String path) { return get(path) instanceof Number n ? n.doubleValue() : 0; }
    @Override public double getDouble(String path, double def) { return own(path) instanceof Number n ? n.doubleValue() : def; }
    @Override public boolean getBoolean(String path) { return get(path) instanceof Boolean b && b; }
    @Override public boolean getBoolean(String path, boolean def) { return own(path) instanceof Boolean b ? b : def; }
    @Override public boolean isList(String path) { return get(path) instanceof List; }
    @Override public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> l) for (Object o : l) if (o != null && !(o instanceof Map)) out.add(String.valueOf(o));
        return out;
    }
    @Override public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> out = new ArrayList<>();
        if (get(path) instanceof List<?> l) for (Object o : l) if (o instanceof Map<?, ?> m) out.add(m);
        return out;
    }
}
