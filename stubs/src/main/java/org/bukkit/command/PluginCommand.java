/* Stand-in for Bukkit's org.bukkit.command.PluginCommand: hands a plugin.yml command to its executor; a completer
 * that returns null (or none) leaves tab completion to Command's player names, as in Bukkit. */
package org.bukkit.command;

import java.util.List;
import org.bukkit.plugin.Plugin;

public class PluginCommand extends Command {
    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter completer;
    public PluginCommand(String name, Plugin owner) { super(name); this.owner = owner; }
    public Plugin getPlugin() { return owner; }
    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }
    @Override public boolean execute(CommandSender sender, String label, String[] args) {
        if (!owner.isEnabled() || !testPermission(sender)) return true;
        boolean ok = executor != null && executor.onCommand(sender, this, label, args);
        if (!ok && !getUsage().isEmpty()) for (String line : getUsage().replace("<command>", label).split("\n")) sender.sendMessage(line);
        return ok;
    }
    @Override public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        TabCompleter c = completer != null ? completer : executor instanceof TabCompleter t ? t : null;
        List<String> out = c == null ? null : c.onTabComplete(sender, this, alias, args);
        return out == null ? super.tabComplete(sender, alias, args) : out;
    }
}
