/* Stand-in for Bukkit's org.bukkit.scoreboard.Team: a named team that keeps its entries; its colour only tints glow outlines, which the stand-in does not draw. */
package org.bukkit.scoreboard;

import org.bukkit.ChatColor;

public class Team {
    private final Scoreboard board; private final String name;
    Team(Scoreboard board, String name) { this.board = board; this.name = name; }
    public String getName() { return name; }
    public void setColor(ChatColor color) {}
    final java.util.Set<String> entries = new java.util.HashSet<>();
    public void addEntry(String entry) { entries.add(entry); }
    public boolean removeEntry(String entry) { return entries.remove(entry); }
    public void unregister() { board.teams.remove(name); }
}
