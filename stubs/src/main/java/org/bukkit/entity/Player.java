/* Stand-in for Paper's org.bukkit.entity.Player: the members ForgeHUD calls. */
package org.bukkit.entity;

import java.util.UUID;
import net.kyori.adventure.audience.Audience;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

public interface Player extends HumanEntity, CommandSender, OfflinePlayer, Audience {
    UUID getUniqueId();
    String getName();
    boolean isOnline();
    boolean isSneaking();
    void setFlying(boolean flying);
    boolean getAllowFlight();
    void setAllowFlight(boolean allow);
    int getLevel();
    void setLevel(int level);
    float getExp();
    void setExp(float exp);
    int getFoodLevel();
    Location getRespawnLocation();
    boolean canSee(Player other);
    void sendPluginMessage(Plugin plugin, String channel, byte[] message);
    void addResourcePack(UUID id, String url, byte[] hash, String prompt, boolean force);
    /** Drawn by no one here, like World.spawnParticle. */
    default void spawnParticle(org.bukkit.Particle particle, Location at, int count, Object... rest) {}
    void playSound(Location at, Sound sound, float volume, float pitch);
    void playSound(Entity at, Sound sound, float volume, float pitch);
}
