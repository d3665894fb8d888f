/* Stand-in for Bukkit's org.bukkit.scoreboard.Scoreboard: teams by name. */
package org.bukkit.scoreboard;

import java.util.LinkedHashMap;
import java.util.Map;

public class Scoreboard {
    final Map<String, Team> teams = new LinkedHashMap<>();
    public Team getTeam(String name) { return teams.get(name); }
    public Team registerNewTeam(String name) {
        if (teams.containsKey(name)) throw new IllegalArgumentException("Team name '" + name + "' is already in use");
        Team t = new Team(this, name); teams.put(name, t); return t;
    }
}
