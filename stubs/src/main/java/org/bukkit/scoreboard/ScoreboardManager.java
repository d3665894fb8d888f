/* Stand-in for Bukkit's org.bukkit.scoreboard.ScoreboardManager: one main scoreboard. */
package org.bukkit.scoreboard;

public class ScoreboardManager {
    private final Scoreboard main = new Scoreboard();
    public Scoreboard getMainScoreboard() { return main; }
}
