/* Stand-in for Bukkit's org.bukkit.command.Command: a named command with a permission. */
package org.bukkit.command;

import java.util.List;

public abstract class Command {
    private final String name;
    private String permission, usage = "";
    protected Command(String name) { this.name = name; }
    public String getName() { return name; }
    public String getPermission() { return permission; }
    public void setPermission(String permission) { this.permission = permission; }
    public String getUsage() { return usage; }
    public void setUsage(String usage) { this.usage = usage; }
    public boolean testPermission(CommandSender sender) {
        if (permission == null || permission.isEmpty() || sender.hasPermission(permission)) return true;
        sender.sendMessage("§cI'm sorry, but you do not have permission to perform this command.");
        return false;
    }
    public abstract boolean execute(CommandSender sender, String label, String[] args);
    public abstract List<String> tabComplete(CommandSender sender, String alias, String[] args);
}
