/* Stand-in for Bukkit's org.bukkit.scoreboard.Team: a colour and a set of entries. */
package org.bukkit.scoreboard;

import java.util.LinkedHashSet;
import java.util.Set;
import org.bukkit.ChatColor;

public class Team {
    private final Scoreboard board; private final String name; private ChatColor color = ChatColor.RESET;
    private final Set<String> entries = new LinkedHashSet<>();
    Team(Scoreboard board, String name) { this.board = board; this.name = name; }
    public String getName() { return name; }
    public ChatColor getColor() { return color; }
    public void setColor(ChatColor color) { this.color = color; }
    public void addEntry(String entry) { board.teams.values().forEach(t -> t.entries.remove(entry)); entries.add(entry); }
    public boolean removeEntry(String entry) { return entries.remove(entry); }
    public boolean hasEntry(String entry) { return entries.contains(entry); }
    public Set<String> getEntries() { return Set.copyOf(entries); }
    public void unregister() { board.teams.remove(name); }
}
