/* Stand-in for Bukkit's org.bukkit.configuration.ConfigurationSection: the members ForgeHUD calls. */
package org.bukkit.configuration;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ConfigurationSection {
    Set<String> getKeys(boolean deep);
    boolean contains(String path);
    Object get(String path);
    Object get(String path, Object def);
    void set(String path, Object value);
    ConfigurationSection getConfigurationSection(String path);
    ConfigurationSection createSection(String path);
    String getString(String path);
    String getString(String path, String def);
    int getInt(String path);
    int getInt(String path, int def);
    double getDouble(String path);
    double getDouble(String path, double def);
    boolean getBoolean(String path);
    boolean getBoolean(String path, boolean def);
    boolean isList(String path);
    List<String> getStringList(String path);
    List<Map<?, ?>> getMapList(String path);
}
