/*
 * Publishes a summary of each player's current DungeonForge run, read by reflection every tick
 * into a DungeonHudSnapshot. Players whose client sent a hello receive the snapshot as JSON on the
 * dungeon channel, or the text null when there is none or client mode is off. Other players can
 * get a one-line text from fallback. Snapshots and client registrations are keyed by player id,
 * trimmed to online players at the end of each tick, and removed sooner by quit.
 */
package local.forgehud;

import com.google.gson.Gson;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.messaging.PluginMessageListener;

final class DungeonHudBridge implements PluginMessageListener {
    static final String CHANNEL = "forgehud:dungeon", HELLO = "forgehud:dungeon_hello";
    final ForgeCore core;
    final Set<UUID> clients = new HashSet<>();
    final Map<UUID, DungeonHudSnapshot> snapshots = new HashMap<>();
    final Gson gson = new Gson();
    boolean warned;

    DungeonHudBridge(ForgeCore core) {
        this.core = core;
        core.getServer().getMessenger().registerOutgoingPluginChannel(core, CHANNEL);
        core.getServer().getMessenger().registerIncomingPluginChannel(core, HELLO, this);
    }

    @Override
    public void onPluginMessageReceived(String channel, Player player, byte[] payload) {
        // The hello counts only if it is a single byte of value 1 from a player with forgehud.use
        // while client mode is on. Any other message is silently ignored.
        if (HELLO.equals(channel) && payload.length == 1 && payload[0] == 1
                && player.hasPermission("forgehud.use")
                && core.getConfig().getBoolean("controls.client-enabled", true)) clients.add(player.getUniqueId());
    }

    /**
     * Returns null for registered clients while client mode is on, since they receive JSON
     * instead, and null when no snapshot exists.
     */
    String fallback(Player player) {
        if (clients.contains(player.getUniqueId())
                && core.getConfig().getBoolean("controls.client-enabled", true)) return null;
        DungeonHudSnapshot snapshot = snapshots.get(player.getUniqueId());
        return snapshot == null ? null : snapshot.fallback();
    }

    void quit(Player player) {
        clients.remove(player.getUniqueId());
        snapshots.remove(player.getUniqueId());
    }

    void tick() {
        Plugin dungeon = Bukkit.getPluginManager().getPlugin("DungeonForge");
        boolean enabled = dungeon != null && dungeon.isEnabled()
                && core.getConfig().getBoolean("integrations.dungeonforge.enabled", true)
                && core.getConfig().getBoolean("integrations.dungeonforge.run-hud", true);
        Set<UUID> online = new HashSet<>();
        try {
            // When the integration is disabled, manager and runAt stay null. The enabled check
            // below keeps them from being used, and every player's snapshot is removed.
            Object manager = enabled ? dungeon.getClass().getMethod("getInstanceManager").invoke(dungeon) : null;
            Method runAt = enabled ? manager.getClass().getMethod("getInstance", Player.class) : null;
            for (Player player : Bukkit.getOnlinePlayers()) {
                UUID uuid = player.getUniqueId();
                online.add(uuid);
                DungeonHudSnapshot snapshot = null;
                // A player without permission, or listed in core.hudOff, gets no snapshot, and any
                // earlier one is dropped.
                if (enabled && player.hasPermission("forgehud.use") && !core.hudOff.contains(uuid)) {
                    Object run = runAt.invoke(manager, player);
                    if (run != null) snapshot = read(run, player);
                }
                if (snapshot == null) snapshots.remove(uuid);
                else snapshots.put(uuid, snapshot);
                // Clients receive a message every tick, including "null" (the Gson result for a
                // null snapshot), so their HUD clears when a run ends.
                if (clients.contains(uuid)) player.sendPluginMessage(core, CHANNEL, (core.getConfig().getBoolean("controls.client-enabled", true)
                        ? gson.toJson(snapshot) : "null").getBytes(StandardCharsets.UTF_8));
            }
            warned = false;
        } catch (ReflectiveOperationException | RuntimeException exception) {
            snapshots.clear();
            // Every online player counts as online here too, so players the loop had not reached
            // yet keep their client registration.
            for (Player viewer : Bukkit.getOnlinePlayers()) {
                online.add(viewer.getUniqueId());
                if (clients.contains(viewer.getUniqueId()))
                    viewer.sendPluginMessage(core, CHANNEL, "null".getBytes(StandardCharsets.UTF_8));
            }
            if (!warned) {
                core.getLogger().warning("Dungeon run HUD unavailable; dungeon gameplay is unchanged: "
                        + exception.getClass().getSimpleName());
                warned = true;
            }
        }
        // Entries of players no longer online are dropped here, whether or not quit ran for them.
        snapshots.keySet().retainAll(online);
        clients.retainAll(online);
    }

    /**
     * Invokes a public no-argument method by name. Every getter read from the run, dungeon and
     * room objects goes through here.
     */
    static Object call(Object target, String name) throws ReflectiveOperationException {
        return target.getClass().getMethod(name).invoke(target);
    }

    static int number(Object target, String name) throws ReflectiveOperationException {
        return ((Number) call(target, name)).intValue();
    }

    static DungeonHudSnapshot read(Object run, Player player) throws ReflectiveOperationException {
        String state = String.valueOf(call(run, "getState"));
        // Runs in any other state return null, which drops the player's snapshot.
        if (!Set.of("STARTING", "ACTIVE", "BOSS_FIGHT").contains(state)) return null;
        Object dungeon = call(run, "getDungeon");
        Collection<?> rooms = (Collection<?>) call(run, "getActiveRooms");
        int total = rooms.size(), cleared = 0;
        Method isCleared = run.getClass().getMethod("isRoomCleared", String.class);
        for (Object room : rooms) if ((Boolean) isCleared.invoke(run, String.valueOf(call(room, "getId")))) cleared++;
        Object current = run.getClass().getMethod("getPlayerRoom", UUID.class).invoke(run, player.getUniqueId());
        int enemies = current == null ? 0 : ((Number) run.getClass().getMethod("getAliveEntityCount", String.class)
                .invoke(run, String.valueOf(call(current, "getId")))).intValue();
        // Checks in order: starting, boss fight, living enemies in the player's room, all rooms
        // cleared (only if at least one exists), then exploring. An ACTIVE run with 3 of 3 rooms
        // cleared and no enemies gives "Reach the exit".
        String objective = state.equals("STARTING") ? "Prepare for the adventure" : state.equals("BOSS_FIGHT")
                ? "Defeat the dungeon boss" : enemies > 0 ? "Defeat the remaining enemies"
                : total > 0 && cleared >= total ? "Reach the exit" : "Explore the dungeon";
        // The value is divided by 1000 and floored at 0; for example, 125400 becomes 125.
        long elapsed = Math.max(0L, ((Number) call(run, "getElapsedTime")).longValue() / 1000L);
        long limit = ((Number) call(dungeon, "getGlobalTimeLimit")).longValue();
        int secrets = ((Number) run.getClass().getMethod("secretsFound", UUID.class).invoke(run, player.getUniqueId())).intValue();
        return new DungeonHudSnapshot(String.valueOf(call(run, "getId")), String.valueOf(call(dungeon, "getName")),
                state, current == null ? "" : String.valueOf(call(current, "getName")), objective, cleared, total,
                enemies, secrets, number(run, "getDeaths"), elapsed, limit > 0 ? Math.max(0L, limit - elapsed) : -1L);
    }
}
