/* Stand-in for Bukkit's org.bukkit.plugin.Plugin: the members ForgeHUD calls on plugins. */
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;

public interface Plugin {
    String getName();
    boolean isEnabled();
    FileConfiguration getConfig();
    Logger getLogger();
    File getDataFolder();
    Server getServer();
}
