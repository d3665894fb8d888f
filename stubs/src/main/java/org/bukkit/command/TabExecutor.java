/* Stand-in for Bukkit's org.bukkit.command.TabExecutor. */
package org.bukkit.command;

public interface TabExecutor extends CommandExecutor, TabCompleter {
}
