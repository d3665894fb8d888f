/*
 * Exchanges talent-tree state with a client mod over plugin channels. open serializes the hero's
 * class, points, page titles and every node, with its rank and block reason, as one JSON message.
 * Incoming action messages buy a rank, arm or confirm a full refund, or request a fresh view.
 * Every accepted action ends by resending the whole tree, so the client only displays what the
 * server sends. Per-player maps hold the refund arming time and the last action tick, and quit
 * clears both.
 */
package local.forgehud;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import local.forgehud.api.Hero;
import local.forgehud.api.SkillDef;

import org.bukkit.entity.Player;
import org.bukkit.plugin.messaging.PluginMessageListener;

/** Transport for complete talent-tree state. */
final class TreeBridge implements PluginMessageListener {
  static final String VIEW = "forgehud:tree", ACTION = "forgehud:tree_action";
  final ForgeCore core;
  final Map<UUID, Long> refunds = new HashMap<>();
  final Map<UUID, Integer> last = new HashMap<>();

  TreeBridge(ForgeCore core) {
    this.core = core;
    core.getServer().getMessenger().registerOutgoingPluginChannel(core, VIEW);
    core.getServer().getMessenger().registerIncomingPluginChannel(core, ACTION, this);
  }

  void open(Hero h) {
    JsonObject o = new JsonObject();
    o.addProperty("className", h.cls.displayName());
    o.addProperty("level", h.level);
    o.addProperty("points", core.talents.points(h));
    o.addProperty("spent", core.talents.spent(h));
    o.addProperty("color", h.cls.accent().asRGB());
    JsonArray pages = new JsonArray(); pages.add("Foundations");
    // Page 0 is fixed; the next six pages name the skills in slots 1 to 6 and the last names slot
    // -1, and each falls back to "Branch" when its slot is empty.
    for (int n = 0; n < 7; n++) { SkillDef d = n == 6 ? h.cls.bySlot(-1) : h.cls.bySlot(n + 1); pages.add(d == null ? "Branch" : d.name()); }
    o.add("pages", pages);
    JsonArray nodes = new JsonArray();
    for (TalentRules.Node n : core.talents.nodes(h).values()) {
      JsonObject j = new JsonObject();
      j.addProperty("id", n.id()); j.addProperty("name", n.name()); j.addProperty("description", n.description()); j.addProperty("icon", n.icon());
      j.addProperty("page", n.page()); j.addProperty("slot", n.slot());
      j.addProperty("rank", h.talents.getOrDefault(n.id(), 0)); j.addProperty("max", n.max()); j.addProperty("cost", n.cost());
      // An empty blocked string means the node can be bought right now.
      String block = TalentRules.blocked(n, h.talents, core.talents.nodes(h), h.level, core.talents.points(h));
      j.addProperty("blocked", block == null ? "" : block); j.addProperty("exclusive", n.exclusive());
      JsonObject fx = new JsonObject(); n.effects().forEach(fx::addProperty); j.add("effects", fx);
      JsonArray req = new JsonArray(); n.requires().keySet().forEach(req::add); j.add("requires", req);
      nodes.add(j);
    }
    o.add("nodes", nodes);
    // True while a refund click from the last 3 seconds is waiting for its confirming second
    // click.
    o.addProperty("refundArmed", System.currentTimeMillis() - refunds.getOrDefault(h.player.getUniqueId(), 0L) < 3000);
    byte[] b = o.toString().getBytes(StandardCharsets.UTF_8);
    // Payloads over 32,700 bytes are not sent; the player gets the inventory tree instead.
    if (b.length > 32_700) { h.player.sendMessage("§7Tree data is too large; using the inventory tree."); core.talents.open(h); return; }
    h.player.sendPluginMessage(core, VIEW, b);
  }

  @Override public void onPluginMessageReceived(String channel, Player p, byte[] data) {
    if (!channel.equals(ACTION) || data.length > 256 || !core.getConfig().getBoolean("controls.client-enabled", true)
        || !core.controls.clients.contains(p.getUniqueId()) || !p.hasPermission("forgehud.use")) return;
    Hero h = core.hero(p); if (h == null || p.isDead()) return;
    int now = core.now;
    // Drops actions that arrive less than 2 ticks after the previous one; the default of -100 lets
    // the first action through.
    if (now - last.getOrDefault(p.getUniqueId(), -100) < 2) return;
    last.put(p.getUniqueId(), now);
    try {
      JsonObject o = JsonParser.parseString(new String(data, StandardCharsets.UTF_8)).getAsJsonObject();
      // A missing field raises NullPointerException and a non-object payload raises
      // IllegalStateException, and the catch below drops both without a reply.
      String action = o.get("action").getAsString();
      if (action.equals("buy")) {
        TalentRules.Node n = core.talents.nodes(h).get(o.get("id").getAsString()); if (n == null) return;
        String why = TalentRules.blocked(n, h.talents, core.talents.nodes(h), h.level, core.talents.points(h));
        if (why != null) p.sendMessage("§c" + why);
        else { h.talents.merge(n.id(), 1, Integer::sum); core.talents.save(h); core.talents.apply(h); }
      } else if (action.equals("refund") && core.getConfig().getBoolean("progression.allow-refund", true)) {
        long t = System.currentTimeMillis(); Long first = refunds.get(p.getUniqueId());
        // A first click, or one after the 3-second window has lapsed, only records the time; a
        // second click within 3 seconds clears all talents, saves, reapplies them and disarms the
        // refund.
        if (first == null || t - first >= 3000) refunds.put(p.getUniqueId(), t);
        else { h.talents.clear(); core.talents.save(h); core.talents.apply(h); refunds.remove(p.getUniqueId()); }
      } else if (!action.equals("open")) return;
      open(h);
    } catch (IllegalArgumentException | IllegalStateException | NullPointerException ignored) {}
  }
  void quit(Player p) { refunds.remove(p.getUniqueId()); last.remove(p.getUniqueId()); }
}
