/*
 * Draws dust-particle effects for armour sets: a rotating aura around players wearing enough
 * pieces of one set, and an arc trail when a player swings a set weapon. Both paths end in point,
 * which sends one particle to each nearby watcher. Every particle draws from one budget shared by
 * all players, so all calls made during the same core.now value compete for it. A persistent
 * per-player flag turns off both a player's own effects and the particles that player receives.
 */
package local.forgehud;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import local.forgehud.api.Hero;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerAnimationType;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

final class ArmoryEffects implements Listener {
    final ForgeCore core;
    /**
     * Holds the core.now value of each player's last drawn weapon trail, which enforces an 8-step
     * gap between trails.
     */
    final Map<UUID, Integer> swings = new HashMap<>();
    /**
     * tick is the core.now value at which budget was last refilled, and -1 forces a refill on the
     * first call; budget is the number of particles still allowed in that tick; sent counts every
     * particle spawned.
     */
    int tick = -1, budget;
    long sent;

    ArmoryEffects(ForgeCore core) {
        this.core = core;
        Bukkit.getPluginManager().registerEvents(this, core);
    }

    /**
     * Only the presence of the key matters: any BYTE stored under it means effects are off, which
     * is why toggle removes the key to switch them on.
     */
    boolean enabled(Player player) {
        return !player.getPersistentDataContainer().has(core.key("equipment_fx_off"), PersistentDataType.BYTE);
    }

    void toggle(Player player, boolean on) {
        if (on) player.getPersistentDataContainer().remove(core.key("equipment_fx_off"));
        else player.getPersistentDataContainer().set(core.key("equipment_fx_off"), PersistentDataType.BYTE, (byte) 1);
    }

    /**
     * A null Hero skips only the stealth check. Otherwise a stealthUntil value later than core.now
     * hides the player's effects.
     */
    boolean visible(Player player) {
        Hero hero = core.hero(player);
        return player.isOnline() && !player.isDead() && !player.isInvisible()
                && player.getGameMode() != GameMode.SPECTATOR
                && (hero == null || hero.stealthUntil <= core.now) && enabled(player)
                && core.armory.config.getBoolean("visuals.enabled", true);
    }

    /**
     * A missing key, NaN or infinite value all give the fallback.
     */
    double option(Armory.SetDef def, String key, double fallback) {
        double value = core.armory.config.getDouble("sets." + def.id() + ".visuals." + key, fallback);
        return Double.isFinite(value) ? value : fallback;
    }

    boolean setEnabled(Armory.SetDef def) {
        return core.armory.config.getBoolean("sets." + def.id() + ".visuals.enabled", true);
    }

    void point(Player src, Armory.SetDef def, Location loc, float size) {
        // The budget refills once per new core.now value, with the configured cap clamped to
        // 0..2000.
        if (tick != core.now) {
            tick = core.now;
            budget = Math.max(0, Math.min(2000, core.armory.config.getInt("visuals.max-particles-per-tick", 320)));
        }
        if (budget <= 0) return;
        // The view range is clamped to 0..64 and compared squared: with 24, watchers up to a
        // squared distance of 576 qualify.
        double range = Math.max(0D, Math.min(64D, core.armory.config.getDouble("visuals.view-distance", 24D)));
        if (!Double.isFinite(range)) range = 24D;
        int color = def.color();
        // A per-set override such as "#33AAFF" or "33AAFF" is parsed as hex and masked to 24 bits.
        // A blank or unparsable value keeps the set's own colour.
        String colorText = core.armory.config.getString("sets." + def.id() + ".visuals.color", "");
        try {
            if (!colorText.isBlank()) color = Integer.parseInt(colorText.replace("#", ""), 16) & 0xFFFFFF;
        } catch (NumberFormatException ignored) {
        }
        Particle.DustOptions dust = new Particle.DustOptions(Color.fromRGB(color), size);
        for (Player watcher : src.getWorld().getPlayers()) {
            if (budget <= 0) return;
            // Skipped watchers cost no budget. The check on the line above stops the loop part-way
            // once the budget runs out.
            if (!enabled(watcher) || !watcher.canSee(src)
                    || watcher.getLocation().distanceSquared(loc) > range * range) continue;
            watcher.spawnParticle(Particle.DUST, loc, 1, 0D, 0D, 0D, 0D, dust);
            budget--;
            sent++;
        }
    }

    void tick(Player player) {
        // Auras run only on multiples of the interval, clamped to 3..40. With the default of 6, an
        // aura is redrawn every sixth step.
        int every = Math.max(3, Math.min(40, core.armory.config.getInt("visuals.interval-ticks", 6)));
        if (core.now % every != 0 || !visible(player)) return;
        Hero hero = core.hero(player);
        if (hero == null) return;
        // Of the sets meeting the piece threshold (clamped to 2..6, default 4), the one with the
        // most equipped pieces is chosen.
        Optional<Map.Entry<String, Integer>> active = core.armory.counts(hero).entrySet().stream()
                .filter(entry -> entry.getValue() >= Math.max(2,
                        Math.min(6, core.armory.config.getInt("visuals.aura-min-pieces", 4))))
                .max(Map.Entry.comparingByValue());
        if (active.isEmpty()) return;
        Armory.SetDef def = core.armory.sets.get(active.get().getKey());
        if (!setEnabled(def) || !core.armory.config.getBoolean("visuals.auras", true)) return;
        double intensity = Math.max(0D, Math.min(2D, option(def, "intensity", 0.35D + def.tier() * 0.065D)));
        // Tier is divided by 3 as an integer. At tier 4, intensity defaults to 0.35 + 0.26 = 0.61,
        // so 3 * 0.61 = 1.83 rounds up to 2 points. An intensity of 0 draws nothing.
        int points = (int) Math.ceil((2 + def.tier() / 3) * intensity);
        Location center = player.getLocation();
        double spin = core.now * 0.055D;
        for (int index = 0; index < points; index++) {
            double angle = spin + index * Math.PI * 2 / Math.max(1, points);
            double x = Math.cos(angle) * 0.48D, y, z = Math.sin(angle) * 0.48D;
            // The cls value sets height and radius. lightwarden sits at 0.18, or at 2.05 from tier
            // 5. warbringer cycles through three heights on a wider ring. gravecaller bobs with
            // the angle.
            switch (def.cls()) {
                case "lightwarden" -> {
                    y = def.tier() >= 5 ? 2.05D : 0.18D;
                    x *= 0.85D;
                    z *= 0.85D;
                }
                case "warbringer" -> {
                    y = 0.10D + (index % 3) * 0.22D;
                    x *= 1.25D;
                    z *= 1.25D;
                }
                case "gravecaller" -> y = 0.30D + (Math.sin(angle * 0.7D) + 1D) * 0.65D;
                default -> {
                    y = 0.12D;
                    x *= 0.90D;
                    z *= 0.90D;
                }
            }
            // Dust grows with tier, for example 0.45 + 4 * 0.025 = 0.55 at tier 4.
            point(player, def, center.clone().add(x, y, z), 0.45F + def.tier() * 0.025F);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void swing(PlayerAnimationEvent event) {
        Player player = event.getPlayer();
        if (event.getAnimationType() != PlayerAnimationType.ARM_SWING || !visible(player)
                || !core.armory.config.getBoolean("visuals.weapon-trails", true)) return;
        // A missing entry defaults to -100, so a player's first swing passes the 8-step cooldown.
        if (core.now - swings.getOrDefault(player.getUniqueId(), -100) < 8) return;
        ItemStack tool = player.getInventory().getItemInMainHand();
        Armory.SetDef def = core.armory.sets.get(core.armory.id(tool));
        if (def == null || !"weapon".equals(core.armory.part(tool)) || !setEnabled(def)) return;
        double intensity = Math.max(0D, Math.min(2D, option(def, "intensity", 0.35D + def.tier() * 0.065D)));
        // The timestamp is stored only after this check, so a zero-intensity swing does not start
        // the cooldown.
        if (intensity == 0D) return;
        swings.put(player.getUniqueId(), core.now);
        // At tier 4 with intensity 0.61, this gives 4 + (int) 2.44 = 6 points, capped at 20.
        int points = Math.min(20, 4 + (int) (def.tier() * intensity));
        Location start = player.getLocation().add(0D, 1.05D, 0D);
        double yaw = Math.toRadians(player.getLocation().getYaw()), reach = def.cls().equals("nightblade") ? 0.85D : 1.25D;
        for (int index = 0; index < points; index++) {
            // Points sweep from yaw-0.85 to yaw+0.85 in front of the player, since -sin and cos
            // map Minecraft yaw onto x and z. Height drops by 0.03 per step away from the middle
            // point, which gives an arch.
            double angle = yaw - 0.85D + 1.7D * index / Math.max(1, points - 1);
            Location point = start.clone().add(-Math.sin(angle) * reach,
                    0.25D - Math.abs(index - points / 2D) * 0.03D, Math.cos(angle) * reach);
            point(player, def, point, 0.5F);
        }
    }

    @EventHandler
    public void quit(PlayerQuitEvent event) {
        // Removing the entry keeps the map from holding players who have left.
        swings.remove(event.getPlayer().getUniqueId());
    }
}
