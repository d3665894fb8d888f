/* The stand-in server's one world: flat ground (solid below y=64, air above), the entities in it,
 * spawning by Bukkit class, box queries and straight-line ray traces. Particles and sounds do nothing. */
package stubs.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.*;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public class StandInWorld implements World {
    static final double GROUND = 64;
    final List<Entity> entities = new ArrayList<>();

    @Override public String getName() { return "world"; }
    @Override public Location getSpawnLocation() { return new Location(this, 0.5, GROUND, 0.5); }
    @Override public Block getBlockAt(int x, int y, int z) { Material m = y < GROUND ? Material.STONE : Material.AIR; return () -> m; }
    @Override public List<Player> getPlayers() { List<Player> out = new ArrayList<>(); for (Entity e : entities) if (e instanceof Player p) out.add(p); return out; }
    @Override public List<Entity> getEntities() { return new ArrayList<>(entities); }
    @Override public <T extends Entity> Collection<T> getEntitiesByClass(Class<T> type) {
        List<T> out = new ArrayList<>(); for (Entity e : entities) if (type.isInstance(e)) out.add(type.cast(e)); return out;
    }
    @Override public Collection<Entity> getNearbyEntities(Location at, double x, double y, double z) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities) {
            Location l = e.getLocation();
            double half = e.getWidth() / 2;
            if (Math.abs(l.getX() - at.getX()) <= x + half && Math.abs(l.getZ() - at.getZ()) <= z + half && l.getY() <= at.getY() + y && l.getY() + e.getHeight() >= at.getY() - y) out.add(e);
        }
        return out;
    }
    /** Makes the stand-in entity for a Bukkit entity class or an EntityType name. */
    static Function<Location, StandInEntity> maker(String type) {
        return switch (type.toUpperCase(Locale.ROOT)) {
            case "ZOMBIE" -> StandInEntity.StandInZombie::new;
            case "SKELETON", "HUSK", "MONSTER" -> at -> new StandInEntity.StandInMonster(EntityType.valueOf(type.equalsIgnoreCase("MONSTER") ? "SKELETON" : type.toUpperCase(Locale.ROOT)), at);
            case "VILLAGER" -> StandInEntity.StandInVillager::new;
            case "WANDERINGTRADER", "WANDERING_TRADER" -> StandInEntity.StandInTrader::new;
            case "WOLF", "TAMEABLE" -> StandInEntity.StandInWolf::new;
            case "PIG", "COW", "MOB" -> at -> new StandInEntity.StandInMob(type.equalsIgnoreCase("COW") ? EntityType.COW : EntityType.PIG, at, 10);
            case "ARMORSTAND", "ARMOR_STAND" -> StandInEntity.StandInArmorStand::new;
            case "TEXTDISPLAY", "TEXT_DISPLAY" -> StandInEntity.StandInTextDisplay::new;
            case "ITEMDISPLAY", "ITEM_DISPLAY" -> StandInEntity.StandInItemDisplay::new;
            case "BLOCKDISPLAY", "BLOCK_DISPLAY" -> StandInEntity.StandInBlockDisplay::new;
            case "INTERACTION" -> StandInEntity.StandInInteraction::new;
            default -> null;
        };
    }
    <T extends StandInEntity> T add(T e) { entities.add(e); return e; }
    @Override public <T extends Entity> T spawn(Location at, Class<T> type, Consumer<? super T> setup) {
        Function<Location, StandInEntity> make = maker(type.getSimpleName());
        if (make == null) throw new IllegalArgumentException("The stand-in cannot spawn " + type.getSimpleName());
        Location l = at.clone(); l.setWorld(this);
        T e = type.cast(make.apply(l));
        if (setup != null) setup.accept(e);
        return type.cast(add((StandInEntity) e));
    }
    /**
     * The block data argument is ignored here, unlike Bukkit, where the spawned falling block
     * takes the given data.
     */
    @Override public FallingBlock spawnFallingBlock(Location at, BlockData data) { return add(new StandInEntity.StandInFallingBlock(at)); }
    @Override public Item dropItemNaturally(Location at, ItemStack item) { return add(new StandInEntity.StandInItem(at, item)); }
    /** The nearest entity whose box, grown by size, the ray passes through within range. */
    @Override public RayTraceResult rayTraceEntities(Location from, Vector direction, double range, double size, Predicate<? super Entity> filter) {
        Vector o = from.toVector(), d = direction.clone().normalize();
        RayTraceResult best = null; double bestT = Double.MAX_VALUE;
        for (Entity e : getEntities()) {
            if (filter != null && !filter.test(e)) continue;
            Location l = e.getLocation();
            double hw = e.getWidth() / 2 + size;
            double[] lo = {l.getX() - hw, l.getY() - size, l.getZ() - hw}, hi = {l.getX() + hw, l.getY() + e.getHeight() + size, l.getZ() + hw};
            double[] oo = {o.getX(), o.getY(), o.getZ()}, dd = {d.getX(), d.getY(), d.getZ()};
            double t0 = 0, t1 = range;
            for (int i = 0; i < 3 && t0 <= t1; i++) {
                if (Math.abs(dd[i]) < 1e-9) { if (oo[i] < lo[i] || oo[i] > hi[i]) t0 = Double.MAX_VALUE; continue; }
                double a = (lo[i] - oo[i]) / dd[i], b = (hi[i] - oo[i]) / dd[i];
                t0 = Math.max(t0, Math.min(a, b)); t1 = Math.min(t1, Math.max(a, b));
            }
            // This result has no hit block face, unlike Bukkit, whose entity ray trace also
            // reports which face of the entity's box was struck.
            if (t0 <= t1 && t0 < bestT) { bestT = t0; best = new RayTraceResult(o.clone().add(d.clone().multiply(t0)), e); }
        }
        return best;
    }
    /** The ground is the only block surface: a ray going down meets it at y=64. */
    @Override public RayTraceResult rayTraceBlocks(Location from, Vector direction, double range, FluidCollisionMode fluids, boolean ignorePassable) {
        Vector d = direction.clone().normalize();
        if (d.getY() >= 0 || from.getY() < GROUND) return null;
        double t = (from.getY() - GROUND) / -d.getY();
        if (t > range) return null;
        Vector hit = from.toVector().add(d.multiply(t));
        // The result names no hit block and no hit face, unlike Bukkit, whose block ray trace
        // gives both. The fluid mode and the passable flag are ignored.
        return new RayTraceResult(hit, null);
    }
}
