/*
 * Awards progression XP to every online participant of a successful DungeonForge run. It hooks the
 * run-end event by reflection, so there is no compile-time dependency on DungeonForge. The
 * constructor does all the work: it resolves the event class through DungeonForge's own class
 * loader and registers a MONITOR executor owned by core. It does nothing at all if DungeonForge is
 * missing or disabled, and awards nothing while integrations.dungeonforge.enabled is off.
 */
package local.forgehud;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;

final class DungeonProgressionBridge implements Listener {
    @SuppressWarnings("unchecked")
    DungeonProgressionBridge(ForgeCore core) {
        Plugin dungeonForge = Bukkit.getPluginManager().getPlugin("DungeonForge");
        if (dungeonForge == null || !dungeonForge.isEnabled()) return;
        try {
            Class<? extends Event> runEndEvent = (Class<? extends Event>) Class.forName(
                    "com.dungeonforge.api.events.DungeonForgeRunEndEvent",
                    true,
                    dungeonForge.getClass().getClassLoader()
            );
            Bukkit.getPluginManager().registerEvent(runEndEvent, this, EventPriority.MONITOR, (listener, event) -> {
                if (!core.isNativeClassProvider() || !core.getConfig().getBoolean("integrations.dungeonforge.enabled", true)) return;
                try {
                    // Only a reflected isSuccess that returns Boolean true passes; null, false or
                    // any other value ends handling.
                    if (!Boolean.TRUE.equals(runEndEvent.getMethod("isSuccess").invoke(event))) return;
                    Object instance = runEndEvent.getMethod("getInstance").invoke(event);
                    Object players = instance.getClass().getMethod("getOnlinePlayers").invoke(instance);
                    // A missing key gives 250, and negative configured values are clamped to 0.
                    int amount = Math.max(0, core.getConfig().getInt("progression.dungeon-complete-xp", 250));
                    if (!(players instanceof Iterable<?> recipients)) return;
                    for (Object recipient : recipients) {
                        if (recipient instanceof Player player) core.addXp(player, amount);
                    }
                } catch (ReflectiveOperationException exception) {
                    core.getLogger().warning("Dungeon completion XP unavailable: " + exception.getMessage());
                }
            }, core);
        } catch (ReflectiveOperationException exception) {
            // Reached when the event class cannot be found or loaded; the bridge then stays
            // unregistered.
            core.getLogger().warning("Dungeon completion hook unavailable: " + exception.getMessage());
        }
    }
}
