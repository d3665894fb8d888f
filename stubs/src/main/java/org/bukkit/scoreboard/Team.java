/* Stand-in for Bukkit's org.bukkit.scoreboard.Team: a named team; its colour and entries only tint glow outlines, which the stand-in does not draw. */
package org.bukkit.scoreboard;

import org.bukkit.ChatColor;

public class Team {
    private final Scoreboard board; private final String name;
    Team(Scoreboard board, String name) { this.board = board; this.name = name; }
    public String getName() { return name; }
    public void setColor(ChatColor color) {}
    public void addEntry(String entry) {}
    public void unregister() { board.teams.remove(name); }
}
