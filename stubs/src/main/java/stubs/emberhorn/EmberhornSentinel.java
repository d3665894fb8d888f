/* Stand-in for the EmberhornSentinel boss plugin (outside code that can't be had), which ForgeHUD
 * reaches by reflection: `/emberhorn spawn` puts its boss, an interaction hitbox tagged
 * emberhorn_hitbox and named Emberhorn, four blocks in front of the first player and shows its
 * health through ForgeCore.get().boss("emberhorn"); the public abilityHit lowers that health. No AI,
 * no attacks. Started with --with emberhorn, before ForgeHUD. */
package stubs.emberhorn;

import java.util.List;
import local.forgehud.ForgeCore;
import local.forgehud.api.BossDisplay;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class EmberhornSentinel extends JavaPlugin implements CommandExecutor {
    static final double MAX = 300;
    Entity hitbox;
    double health;

    @Override public void onEnable() { getCommand("emberhorn").setExecutor(this); }

    @Override public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0 || !args[0].equalsIgnoreCase("spawn")) return false;
        if (Bukkit.getOnlinePlayers().isEmpty()) { sender.sendMessage("No player to spawn the Sentinel near."); return true; }
        if (hitbox != null) hitbox.remove();
        Location at = Bukkit.getOnlinePlayers().iterator().next().getLocation();
        Location spot = at.clone().add(at.getDirection().setY(0).normalize().multiply(4));
        hitbox = at.getWorld().spawn(spot, Interaction.class, e -> { e.addScoreboardTag("emberhorn_hitbox"); e.setCustomName("Emberhorn"); });
        health = MAX;
        show();
        sender.sendMessage("The Emberhorn Sentinel awakens.");
        return true;
    }

    /** A class ability striking one of the boss's entities; false when it is not the live hitbox. */
    public boolean abilityHit(Entity target, Player player, double amount, boolean crit) {
        if (hitbox == null || !hitbox.equals(target) || health <= 0) return false;
        health = Math.max(0, health - amount);
        show();
        if (health <= 0) {
            ForgeCore.get().boss("emberhorn").remove();
            hitbox.remove();
            hitbox = null;
            player.sendMessage("The Emberhorn Sentinel falls.");
        }
        return true;
    }

    void show() {
        BossDisplay boss = ForgeCore.get().boss("emberhorn");
        boss.name = "Emberhorn Sentinel";
        boss.max = MAX;
        boss.health = health;
        boss.lastHit = ForgeCore.get().now();
        boss.viewers(List.copyOf(Bukkit.getOnlinePlayers()));
    }
}
