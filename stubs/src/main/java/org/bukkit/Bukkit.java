/* Stand-in for Paper's org.bukkit.Bukkit: static access to the one stand-in Server. */
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

public final class Bukkit {
    private static Server server;
    private Bukkit() {}
    /**
     * Bukkit throws UnsupportedOperationException when a server is already set; this stub silently
     * replaces it.
     */
    public static void setServer(Server s) { server = s; }
    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
    public static Player getPlayer(UUID id) { return server.getPlayer(id); }
    /**
     * Bukkit's getPlayer(String) also falls back to a player whose name starts with the given
     * text; this stub matches only the exact name, ignoring case.
     */
    public static Player getPlayer(String name) { return server.getPlayerExact(name); }
    public static Player getPlayerExact(String name) { return server.getPlayerExact(name); }
    public static OfflinePlayer getOfflinePlayer(UUID id) { return server.getOfflinePlayer(id); }
    public static Entity getEntity(UUID id) { return server.getEntity(id); }
    public static List<World> getWorlds() { return server.getWorlds(); }
    public static PluginManager getPluginManager() { return server.getPluginManager(); }
    public static BukkitScheduler getScheduler() { return server.getScheduler(); }
    public static ScoreboardManager getScoreboardManager() { return server.getScoreboardManager(); }
    public static PluginCommand getPluginCommand(String name) { return server.getPluginCommand(name); }
    public static CommandSender getConsoleSender() { return server.getConsoleSender(); }
    public static boolean dispatchCommand(CommandSender sender, String line) { return server.dispatchCommand(sender, line); }
    public static String getIp() { return server.getIp(); }
    public static Inventory createInventory(InventoryHolder holder, int size, String title) { return server.createInventory(holder, size, Component.text(title)); }
    public static Inventory createInventory(InventoryHolder holder, int size, Component title) { return server.createInventory(holder, size, title); }
}
