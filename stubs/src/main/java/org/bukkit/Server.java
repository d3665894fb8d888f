/* Stand-in for Paper's org.bukkit.Server: the state the stand-in server keeps (players, worlds,
 * plugins, commands, scheduler, channels) and the members ForgeHUD reaches through it. */
package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

public class Server {
    private final Map<UUID, Player> players = new LinkedHashMap<>();
    private final Map<UUID, OfflinePlayer> known = new LinkedHashMap<>();
    private final List<World> worlds = new ArrayList<>();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ScoreboardManager scoreboards = new ScoreboardManager();
    private final Messenger messenger = new Messenger();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final CommandSender console;

    public Server(CommandSender console) { this.console = console; }
    public void addWorld(World w) { worlds.add(w); }
    public void addPlayer(Player p) { players.put(p.getUniqueId(), p); known.put(p.getUniqueId(), p); }
    public void removePlayer(Player p) { players.remove(p.getUniqueId()); }
    public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(players.values()); }
    public Player getPlayer(UUID id) { return players.get(id); }
    public Player getPlayerExact(String name) { return players.values().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null); }
    public OfflinePlayer getOfflinePlayer(UUID id) {
        OfflinePlayer p = known.get(id);
        return p != null ? p : offline(id, null);
    }
    /** A player of an earlier run, as the user cache gives them back at start: offline, known by name. */
    public void remember(UUID id, String name) { known.put(id, offline(id, name)); }
    static OfflinePlayer offline(UUID id, String name) {
        return new OfflinePlayer() {
            public UUID getUniqueId() { return id; }
            public String getName() { return name; }
            public boolean isOnline() { return false; }
        };
    }
    public Entity getEntity(UUID id) {
        for (World w : worlds) for (Entity e : w.getEntities()) if (e.getUniqueId().equals(id)) return e;
        return null;
    }
    public List<World> getWorlds() { return List.copyOf(worlds); }
    public PluginManager getPluginManager() { return pluginManager; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public ScoreboardManager getScoreboardManager() { return scoreboards; }
    public Messenger getMessenger() { return messenger; }
    public CommandSender getConsoleSender() { return console; }
    public String getIp() { return ""; }
    /** As Bukkit's command map: the plain name goes to the first plugin that claims it, plugin:name to each. */
    public void addCommand(PluginCommand command) {
        commands.putIfAbsent(command.getName().toLowerCase(Locale.ROOT), command);
        commands.put(command.getPlugin().getName().toLowerCase(Locale.ROOT) + ":" + command.getName().toLowerCase(Locale.ROOT), command);
    }
    /** What Paper's plugin manager does once a plugin is disabled: its listeners, channels, tasks and commands go. */
    public void disabled(Plugin plugin) {
        scheduler.cancelTasks(plugin);
        pluginManager.unregisterAll(plugin);
        messenger.unregisterIncomingPluginChannel(plugin);
        messenger.unregisterOutgoingPluginChannel(plugin);
        commands.values().removeIf(c -> c.getPlugin() == plugin);
    }
    /** By plain name or plugin:name, as Bukkit's command map knows them. */
    public PluginCommand getPluginCommand(String name) { return commands.get(name.toLowerCase(Locale.ROOT)); }
    public Inventory createInventory(InventoryHolder holder, int size, Component title) { return new Inventory(holder, InventoryType.CHEST, size, title); }
    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] words = line.trim().split(" +");
        PluginCommand c = getPluginCommand(words[0]);
        // Paper answers the sender "Unknown command"; to the console the stand-in names the line (a vanilla command it cannot run).
        if (c == null) { sender.sendMessage(sender == console ? "console command (no handler): " + line : "Unknown command. Type \"/help\" for help."); return false; }
        return c.execute(sender, words[0].contains(":") ? words[0].substring(words[0].indexOf(':') + 1) : words[0], java.util.Arrays.copyOfRange(words, 1, words.length));
    }
}
