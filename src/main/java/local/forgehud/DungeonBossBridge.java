/*
 * Mirrors DungeonForge boss fights into custom boss bars, reading that plugin's run objects by
 * reflection on every tick. There is one BossDisplay per run id and boss entity, shared by every
 * player fighting that boss; its viewer set is rebuilt each tick. update fills it from tags in the
 * boss's persistent data under the dungeonforge namespace. Displays not seen during a tick are
 * removed, and close tears everything down when the integration is unavailable. ownership records
 * which boss each player is shown, for owns to answer.
 */
package local.forgehud;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import local.forgehud.api.BossDisplay;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Color;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

final class DungeonBossBridge {
    final ForgeCore core;
    final Map<String, BossDisplay> displays = new HashMap<>();
    /**
     * Maps a player id to a boss entity id. It is rebuilt from nothing every tick, so owns
     * reflects only the latest tick.
     */
    final Map<UUID, UUID> ownership = new HashMap<>();
    /**
     * Ensures a lasting failure logs only once; a successful tick resets it.
     */
    boolean warned;

    DungeonBossBridge(ForgeCore core) {
        this.core = core;
    }

    boolean owns(Player player, LivingEntity boss) {
        return boss.getUniqueId().equals(ownership.get(player.getUniqueId()));
    }

    static NamespacedKey key(String suffix) {
        return new NamespacedKey("dungeonforge", "encounter_" + suffix);
    }

    static double fraction(double value) {
        return Double.isFinite(value) ? Math.max(0D, Math.min(1D, value)) : 0D;
    }

    /**
     * Keeps finite values strictly between 0 and 1, deduplicated and sorted. For example, {0.5,
     * 1.0, 0.25, 0.5, NaN} becomes {0.25, 0.5}. Null gives an empty array.
     */
    static double[] markers(double[] values) {
        return values == null ? new double[0] : Arrays.stream(values)
                .filter(value -> Double.isFinite(value) && value > 0D && value < 1D)
                .distinct().sorted().toArray();
    }

    /**
     * Matching ignores case. Unknown or empty element ids get the default colour.
     */
    static int rgb(String elementId) {
        return switch (elementId.toLowerCase(Locale.ROOT)) {
            case "sun" -> 0xFFA61E;
            case "rain" -> 0x19B4FF;
            case "storm" -> 0x9E64FF;
            case "snow" -> 0xAAEEFF;
            case "fog" -> 0xD2DCE6;
            case "ascendant" -> 0xFFEBA0;
            default -> 0xB54AFF;
        };
    }

    void tick() {
        ownership.clear();
        Set<String> active = new HashSet<>();
        Plugin dungeon = Bukkit.getPluginManager().getPlugin("DungeonForge");
        // If the plugin is missing or disabled, or either config switch is off, every bar is
        // removed and the tick ends.
        if (dungeon == null || !dungeon.isEnabled() || !core.getConfig().getBoolean("integrations.dungeonforge.enabled", true)
                || !core.getConfig().getBoolean("integrations.dungeonforge.boss-hud", true)) {
            close();
            return;
        }
        try {
            Object manager = dungeon.getClass().getMethod("getInstanceManager").invoke(dungeon);
            Method runAt = manager.getClass().getMethod("getInstance", Player.class);
            for (Player player : Bukkit.getOnlinePlayers()) {
                Object run = runAt.invoke(manager, player);
                // The state is compared by its string form, so only runs reporting BOSS_FIGHT show
                // a bar.
                if (run == null || !"BOSS_FIGHT".equals(String.valueOf(run.getClass().getMethod("getState").invoke(run)))) continue;
                Object value = run.getClass().getMethod("getBossEntityLive").invoke(run);
                if (!(value instanceof LivingEntity boss) || !boss.isValid() || boss.isDead()
                        || !boss.getWorld().equals(player.getWorld())) continue;
                // Players in the same run share one display through this key, and a replacement
                // boss entity gets a new one.
                String id = "dungeonforge:" + run.getClass().getMethod("getId").invoke(run) + ":" + boss.getUniqueId();
                BossDisplay display = displays.computeIfAbsent(id, core::boss);
                // active.add is true only for the first player seen with this boss in a tick. That
                // player resets the viewers and refreshes the data once; later players are only
                // added as viewers.
                if (active.add(id)) {
                    display.viewers.clear();
                    update(display, boss);
                    // Without a phase tag, the subtitle and markers from update are replaced with
                    // run data. Phase 1 and a threshold of 0.5 give "Phase 1 / 2" with one marker
                    // at 0.5, the threshold being clamped to 0.05..0.95. If phases are disabled,
                    // both are blank.
                    if (!boss.getPersistentDataContainer().has(key("phase"), PersistentDataType.INTEGER)) {
                        boolean enabled = dungeon.getConfig().getBoolean("boss.phases.enabled", true);
                        int phase = ((Number) run.getClass().getMethod("getBossPhase").invoke(run)).intValue();
                        display.subtitle = enabled ? "Phase " + Math.max(1, phase) + " / 2" : "";
                        display.markers = enabled ? new double[]{Math.max(0.05D,
                                Math.min(0.95D, dungeon.getConfig().getDouble("boss.phases.phase2.threshold", 0.5D)))}
                                : new double[0];
                    }
                }
                display.viewers.add(player.getUniqueId());
                ownership.put(player.getUniqueId(), boss.getUniqueId());
            }
            warned = false;
        } catch (ReflectiveOperationException | RuntimeException exception) {
            ownership.clear();
            active.clear();
            if (!warned) {
                core.getLogger().warning("Dungeon boss HUD unavailable; native bars retained: " + exception);
                warned = true;
            }
        }
        displays.entrySet().removeIf(entry -> {
            if (active.contains(entry.getKey())) return false;
            entry.getValue().remove();
            return true;
        });
    }

    void update(BossDisplay display, LivingEntity boss) {
        PersistentDataContainer data = boss.getPersistentDataContainer();
        // Missing tags default to phase 1 of 1 and empty text, and values below 1 are raised to 1.
        int phase = Math.max(1, data.getOrDefault(key("phase"), PersistentDataType.INTEGER, 1));
        int phases = Math.max(1, data.getOrDefault(key("phases"), PersistentDataType.INTEGER, 1));
        String element = data.getOrDefault(key("element"), PersistentDataType.STRING, "");
        String attack = data.getOrDefault(key("attack"), PersistentDataType.STRING, "");
        String hint = data.getOrDefault(key("hint"), PersistentDataType.STRING, "");
        double cast = data.getOrDefault(key("cast_seconds"), PersistentDataType.DOUBLE, 0D);
        // Health is compared before it is overwritten below, so a drop since the last update
        // records the hit time.
        if (display.health > boss.getHealth()) display.lastHit = core.now();
        display.name = boss.getCustomName() == null ? "Dungeon Boss" : ChatColor.stripColor(boss.getCustomName());
        display.health = boss.getHealth();
        display.max = core.maxHealth(boss);
        // A multi-phase boss shows, for example, "storm 2/3"; a single-phase boss shows only the
        // element.
        display.subtitle = phases > 1 ? element + " " + phase + "/" + phases : element;
        display.castName = attack.isBlank() ? null : attack;
        display.cast = fraction(data.getOrDefault(key("cast_progress"), PersistentDataType.DOUBLE, 0D));
        display.color = Color.fromRGB(rgb(element));
        display.glow = display.color;
        display.castColor = display.color;
        display.pulse = display.castName != null;
        // Attack "Slam", cast 1.5 and hint "Jump" give "Slam 1.5s - Jump". The time appears only
        // when it is finite and positive.
        display.status = attack.isBlank() ? "" : attack + (Double.isFinite(cast) && cast > 0D
                ? String.format(Locale.ROOT, " %.1fs", cast) : "") + (hint.isBlank() ? "" : " - " + hint);
        display.markers = markers(data.getOrDefault(key("thresholds"), PersistentDataType.LIST.doubles(),
                List.<Double>of()).stream().mapToDouble(Double::doubleValue).toArray());
    }

    /**
     * tick calls this whenever the integration is off or DungeonForge is unavailable.
     */
    void close() {
        for (BossDisplay display : displays.values()) display.remove();
        displays.clear();
        ownership.clear();
    }
}
