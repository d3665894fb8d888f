/*
 * Streams a JSON vitals snapshot to players whose client mod has sent a hello. A one-byte hello of
 * 1 registers the player with the current tick, and 0 unregisters the player and clears the HUD.
 * Registrations older than 100 ticks lapse, so the client must repeat its hello. Each tick, every
 * live registration receives a snapshot built from the hero, else the ForgeClasses view, else
 * vanilla stats, or the literal "null" when the HUD is off or no longer permitted.
 */
package local.forgehud;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import local.forgehud.api.Hero;

import org.bukkit.Bukkit;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Player;
import org.bukkit.plugin.messaging.PluginMessageListener;

final class VitalsBridge implements PluginMessageListener {
  static final String CHANNEL = "forgehud:vitals", HELLO = "forgehud:vitals_hello";
  final ForgeCore core; final Gson gson = new Gson(); final Map<UUID, Integer> clients = new HashMap<>();

  VitalsBridge(ForgeCore core) {
    this.core = core; core.getServer().getMessenger().registerOutgoingPluginChannel(core, CHANNEL);
    core.getServer().getMessenger().registerIncomingPluginChannel(core, HELLO, this);
  }
  @Override public void onPluginMessageReceived(String channel, Player p, byte[] data) {
    if (!HELLO.equals(channel) || data.length != 1) return;
    if (data[0] == 0) { clients.remove(p.getUniqueId()); p.sendPluginMessage(core, CHANNEL, "null".getBytes(StandardCharsets.UTF_8)); }
    else if (data[0] == 1 && p.hasPermission("forgehud.use") && core.getConfig().getBoolean("controls.client-enabled", true)) clients.put(p.getUniqueId(), core.now);
  }
  boolean active(Player p) {
    Integer t = clients.get(p.getUniqueId());
    // Active means a hello within the last 100 ticks, with the permission and the config switch
    // both still holding.
    return t != null && core.now - t <= 100 && p.hasPermission("forgehud.use") && core.getConfig().getBoolean("controls.client-enabled", true);
  }
  void quit(Player p) { clients.remove(p.getUniqueId()); }
  void tick() {
    clients.entrySet().removeIf(e -> core.now - e.getValue() > 100 || Bukkit.getPlayer(e.getKey()) == null);
    // Iterates over a copy of the keys, so changes to the map during the loop don't disturb
    // iteration.
    for (UUID id : List.copyOf(clients.keySet())) {
      Player p = Bukkit.getPlayer(id); if (p == null) continue;
      if (!active(p) || core.hudOff.contains(id)) {
        p.sendPluginMessage(core, CHANNEL, "null".getBytes(StandardCharsets.UTF_8)); continue;
      }
      Hero h = core.hero(p);
      // The ForgeClasses view is consulted only when there is no hero and that bridge exists.
      ForgeClassesBridge.View f = h == null && core.forgeClasses != null ? core.forgeClasses.view(p) : null;
      String name = h != null ? h.cls.displayName() : f != null ? f.name() : p.getName();
      int level = h != null ? h.level : f != null ? f.level() : p.getLevel();
      double resource = h != null ? h.resource : f != null ? f.resource() : p.getFoodLevel();
      double resourceMax = h != null ? h.max() : f != null ? f.max() : 20;
      String resourceName = h != null ? h.cls.resource().name() : f != null ? f.resourceName() : "Food";
      int color = h != null ? h.cls.resource().color().asRGB() : f != null ? 0x79B9DE : 0xD7B264;
      // xp is a fraction from 0 to 1: a hero at max level shows 1, otherwise xp over the next
      // level's need, e.g. 50 of 200 gives 0.25; with neither source it is the vanilla bar
      // progress.
      double xp = h != null ? (h.level >= core.talents.maxLevel() ? 1 : h.xp / (double) core.talents.need(h.level))
          : f != null ? f.xp() / Math.max(1.0, f.xpRequired()) : p.getExp();
      VitalsSnapshot snapshot = new VitalsSnapshot(name, level, p.getHealth(), Objects.requireNonNull(p.getAttribute(Attribute.MAX_HEALTH)).getValue(),
          p.getAbsorptionAmount(), resourceName, resource, resourceMax, color, xp);
      p.sendPluginMessage(core, CHANNEL, gson.toJson(snapshot).getBytes(StandardCharsets.UTF_8));
    }
  }
}
