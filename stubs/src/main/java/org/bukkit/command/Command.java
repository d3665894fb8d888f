/* Stand-in for Bukkit's org.bukkit.command.Command: a named command with a permission; its own tab completion
 * is, as in Bukkit, the online players (that the sender can see) whose names start with the last argument. */
package org.bukkit.command;

import java.util.List;

public abstract class Command {
    private final String name;
    private String permission, usage = "";
    protected Command(String name) { this.name = name; }
    public String getName() { return name; }
    public void setPermission(String permission) { this.permission = permission; }
    public String getUsage() { return usage; }
    public void setUsage(String usage) { this.usage = usage; }
    public boolean testPermission(CommandSender sender) {
        if (permission == null || permission.isEmpty() || sender.hasPermission(permission)) return true;
        sender.sendMessage("§cI'm sorry, but you do not have permission to perform this command.");
        return false;
    }
    public abstract boolean execute(CommandSender sender, String label, String[] args);
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        if (args.length == 0) return List.of();
        String last = args[args.length - 1].toLowerCase(java.util.Locale.ROOT);
        return org.bukkit.Bukkit.getOnlinePlayers().stream().filter(p -> !(sender instanceof org.bukkit.entity.Player s) || s.canSee(p)).map(org.bukkit.entity.Player::getName)
                .filter(n -> n.toLowerCase(java.util.Locale.ROOT).startsWith(last)).sorted(String.CASE_INSENSITIVE_ORDER).toList();
    }
}
