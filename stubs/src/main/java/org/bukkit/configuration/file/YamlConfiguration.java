/* Stand-in for Bukkit's org.bukkit.configuration.file.YamlConfiguration, read and written with SnakeYAML. */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.Map;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {
    private static Yaml yaml() { DumperOptions o = new DumperOptions(); o.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK); return new Yaml(o); }
    /**
     * YAML comments are dropped here and on load, unlike Bukkit, which by default keeps them and
     * writes them back when saving.
     */
    @Override public String saveToString() { return map.isEmpty() ? "" : yaml().dump(unwrap(this)); }
    /** Throws (as Bukkit's InvalidConfigurationException would) when the text is not a YAML map. */
    @Override public void loadFromString(String text) {
        Object root = yaml().load(text);
        if (root != null && !(root instanceof Map)) throw new IllegalArgumentException("Top level is not a map");
        map.clear();
        if (root != null) ((Map<?, ?>) root).forEach((k, v) -> map.put(String.valueOf(k), wrap(v)));
    }
    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration c = new YamlConfiguration();
        try { c.loadFromString(new String(readAll(reader))); } catch (RuntimeException e) { System.err.println("Cannot load configuration: " + e); }
        return c;
    }
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration c = new YamlConfiguration();
        try { if (file.exists()) c.load(file); } catch (IOException | RuntimeException e) { System.err.println("Cannot load " + file + ": " + e); }
        return c;
    }
    private static char[] readAll(Reader r) {
        try { StringBuilder b = new StringBuilder(); char[] buf = new char[8192]; for (int n; (n = r.read(buf)) > 0; ) b.append(buf, 0, n); return b.toString().toCharArray(); }
        catch (IOException e) { throw new UncheckedIOException(e); }
    }
}
