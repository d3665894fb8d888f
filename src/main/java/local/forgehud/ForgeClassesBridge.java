/*
 * Mirrors each player's ForgeClasses class state into immutable View records for HUD use, reading
 * everything through reflection on the plugin's public accessors. tick() rebuilds the views map
 * from scratch for all online players, so view() and owns() only reflect the most recent tick. A
 * tick that throws empties the map and sets failed, which makes active() false until a later tick
 * succeeds. route() forwards class commands to the ForgeClasses command only while the bridge is
 * active.
 */
package local.forgehud;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

final class ForgeClassesBridge {
    record View(String id, String name, int level, double xp, double xpRequired, double resource,
            double max, String resourceName, String resourceType, boolean hotbar, String ability,
            double cooldown, int slots) {
        /**
         * Numbers are truncated by the int casts, and the cooldown is rounded to one decimal. For
         * example, Mage, level 4, Mana 37.9/100, XP 120/300 and hotbar ability Blink with 2.34s
         * left gives "Mage Lv.4 | Mana 37/100 | XP 120/300 | Blink 2.3s". A cooldown of 0 shows
         * "Ready", and an inactive hotbar or blank ability drops that whole segment.
         */
        String line() {
            return name + " Lv." + level + " | " + resourceName + " " + (int) resource + "/" + (int) max
                    + " | XP " + (int) xp + "/" + (int) xpRequired
                    + (hotbar && !ability.isBlank() ? " | " + ability + (cooldown > 0 ? String.format(Locale.ROOT, " %.1fs", cooldown) : " Ready") : "");
        }
    }

    final ForgeCore core;
    final Map<UUID, View> views = new HashMap<>();
    /**
     * Set when the last tick threw; it makes active() false and keeps the warning from being
     * logged again on every tick.
     */
    boolean failed;

    ForgeClassesBridge(ForgeCore core) { this.core = core; }
    Plugin provider() {
        Plugin plugin = Bukkit.getPluginManager().getPlugin("ForgeClasses");
        // The config toggle defaults to true, and the plugin must also be present and enabled.
        return core.getConfig().getBoolean("integrations.forgeclasses.enabled", true) && plugin != null && plugin.isEnabled() ? plugin : null;
    }
    boolean active() { return provider() != null && !failed; }
    View view(Player player) { return views.get(player.getUniqueId()); }
    /**
     * getMethod is resolved on the target's runtime class and only finds public methods, including
     * inherited ones.
     */
    static Object call(Object target, String method, Class<?>[] types, Object... arguments) throws ReflectiveOperationException {
        return target.getClass().getMethod(method, types).invoke(target, arguments);
    }
    static Object get(Object target, String method) throws ReflectiveOperationException {
        return call(target, method, new Class<?>[0]);
    }
    static Object player(Object target, String method, Player player) throws ReflectiveOperationException {
        return call(target, method, new Class<?>[] {Player.class}, player);
    }
    /**
     * Null, non-numbers, NaN and infinities all become 0.0, so no non-finite value reaches a View.
     */
    static double number(Object value) {
        return value instanceof Number number && Double.isFinite(number.doubleValue()) ? number.doubleValue() : 0.0;
    }

    void tick() {
        Plugin plugin = provider();
        // Cleared up front so players who left or dropped their class do not keep stale views.
        views.clear();
        // failed is reset when the provider is gone, so a later failure after re-enabling logs
        // again.
        if (plugin == null) { failed = false; return; }
        try {
            Object registry = get(plugin, "playerClasses");
            Object resources = get(plugin, "resources");
            Object loadouts = get(plugin, "loadouts");
            Object xp = get(plugin, "progression");
            Object input = get(plugin, "abilityHotbar");
            Object abilities = get(plugin, "abilities");
            Object cooldowns = get(plugin, "cooldowns");
            for (Player player : Bukkit.getOnlinePlayers()) {
                Object selected = player(registry, "selectedClass", player);
                // Players with no selected class get no view, which also makes owns() false for
                // them.
                if (selected == null) continue;
                Object data = player(registry, "data", player);
                String id = String.valueOf(get(selected, "id"));
                int level = (int) number(call(data, "level", new Class<?>[] {String.class}, id));
                List<?> slots = (List<?>) player(loadouts, "equipped", player);
                int slot = player.getInventory().getHeldItemSlot();
                String ability = "";
                double cooldown = 0.0;
                // If the held slot lies past the equipped list, the ability stays empty and the
                // cooldown stays 0.
                if (slot < slots.size()) {
                    String key = String.valueOf(slots.get(slot));
                    Object optional = call(abilities, "getAbility", new Class<?>[] {String.class}, key);
                    // The cast expects getAbility to return an Optional; any other type throws
                    // ClassCastException, which the catch below handles as a RuntimeException.
                    Object instance = ((Optional<?>) optional).orElse(null);
                    if (instance != null) {
                        ability = String.valueOf(get(instance, "displayName"));
                        cooldown = number(call(cooldowns, "remainingSeconds", new Class<?>[] {Player.class, String.class}, player, key));
                    }
                }
                views.put(player.getUniqueId(), new View(id, String.valueOf(get(selected, "displayName")), level,
                        number(call(data, "xp", new Class<?>[] {String.class}, id)),
                        number(call(xp, "xpRequired", new Class<?>[] {int.class}, level)),
                        number(player(resources, "current", player)),
                        Math.max(1.0, number(player(resources, "max", player))),
                        String.valueOf(player(resources, "resourceName", player)),
                        String.valueOf(player(resources, "resourceType", player)),
                        Boolean.TRUE.equals(player(input, "isActive", player)), ability, cooldown, slots.size()));
            }
            failed = false;
        } catch (ReflectiveOperationException | RuntimeException exception) {
            views.clear();
            // Only the first failure in a run of failures is logged.
            if (!failed) core.getLogger().warning("ForgeClasses HUD unavailable; class controls retained: " + exception);
            failed = true;
        }
    }
    boolean owns(Player player) {
        // Requires a live view, no hero, a ready pack and the HUD not switched off, all keyed by
        // the player's UUID.
        return player != null && active() && views.containsKey(player.getUniqueId()) && core.hero(player) == null
                && core.packReady.contains(player.getUniqueId()) && !core.hudOff.contains(player.getUniqueId());
    }
    boolean route(CommandSender sender, String... arguments) {
        if (!active()) return false;
        PluginCommand command = Bukkit.getPluginCommand("forgeclasses:forgeclass");
        // Returns false when the namespaced command is not registered; otherwise returns whatever
        // the command's execute reports.
        return command != null && command.execute(sender, "forgeclass", arguments);
    }
}
