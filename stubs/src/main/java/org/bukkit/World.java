/* Stand-in for Paper's org.bukkit.World: the members ForgeHUD calls; stubs.server.StandInWorld holds one. */
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public interface World {
    String getName();
    Location getSpawnLocation();
    Block getBlockAt(int x, int y, int z);
    List<Player> getPlayers();
    List<Entity> getEntities();
    <T extends Entity> Collection<T> getEntitiesByClass(Class<T> type);
    Collection<Entity> getNearbyEntities(Location at, double x, double y, double z);
    <T extends Entity> T spawn(Location at, Class<T> type, Consumer<? super T> setup);
    FallingBlock spawnFallingBlock(Location at, BlockData data);
    Item dropItemNaturally(Location at, ItemStack item);
    RayTraceResult rayTraceEntities(Location from, Vector direction, double range, double size, Predicate<? super Entity> filter);
    RayTraceResult rayTraceBlocks(Location from, Vector direction, double range, FluidCollisionMode fluids, boolean ignorePassable);
    /** Particles are drawn by no one here; the arguments are those of Bukkit's spawnParticle overloads. */
    default void spawnParticle(Particle particle, Location at, int count, Object... rest) {}
    /**
     * Both playSound overloads do nothing here, where Bukkit plays the sound to nearby players.
     */
    default void playSound(Location at, Sound sound, float volume, float pitch) {}
    default void playSound(Entity at, Sound sound, float volume, float pitch) {}
}
