/* Stand-in for Bukkit's org.bukkit.plugin.java.JavaPlugin: what the stand-in server gives a plugin
 * (name, data folder, logger, config.yml with the bundled copy as defaults, plugin.yml commands). */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private String name;
    private Server server;
    private File dataFolder;
    private Logger logger;
    private boolean enabled;
    private FileConfiguration config;
    /** Where this plugin's bundled resources sit on the shared classpath ("" for the plugin under test, "stubs/<name>/" for a stand-in plugin). */
    private String resources = "";

    /** Called by the stand-in server before onEnable, as Paper's plugin loader does. */
    public final void init(String name, Server server, File dataFolder, String resources) {
        this.name = name; this.server = server; this.dataFolder = dataFolder; this.resources = resources;
        logger = Logger.getLogger(name);
    }
    public void onLoad() {}
    public void onEnable() {}
    public void onDisable() {}
    public final void setEnabled(boolean on) {
        if (enabled == on) return;
        enabled = on;
        try { if (on) onEnable(); else onDisable(); }
        catch (RuntimeException e) { logger.log(Level.SEVERE, "Error while " + (on ? "enabling " : "disabling ") + name, e); if (on) setEnabled(false); }
        if (!on) server.disabled(this);
    }
    @Override public String getName() { return name; }
    @Override public boolean isEnabled() { return enabled; }
    @Override public Logger getLogger() { return logger; }
    @Override public File getDataFolder() { return dataFolder; }
    @Override public Server getServer() { return server; }
    public PluginCommand getCommand(String command) { PluginCommand c = server.getPluginCommand(command); return c != null && c.getPlugin() == this ? c : null; }
    public InputStream getResource(String path) { return getClass().getClassLoader().getResourceAsStream(resources + path); }
    @Override public FileConfiguration getConfig() { if (config == null) reloadConfig(); return config; }
    public void reloadConfig() {
        YamlConfiguration c = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        InputStream in = getResource("config.yml");
        if (in != null) c.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8)));
        config = c;
    }
    public void saveConfig() {
        try { getConfig().save(new File(dataFolder, "config.yml")); } catch (IOException e) { logger.log(Level.SEVERE, "Could not save config.yml", e); }
    }
    public void saveDefaultConfig() { if (!new File(dataFolder, "config.yml").exists()) saveResource("config.yml", false); }
    /** Copies a bundled resource into the data folder; throws when the jar has no such resource. */
    public void saveResource(String path, boolean replace) {
        InputStream in = getResource(path);
        if (in == null) throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found");
        File out = new File(dataFolder, path);
        try (in) {
            out.getParentFile().mkdirs();
            if (replace || !out.exists()) Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) { throw new UncheckedIOException(e); }
    }
}
