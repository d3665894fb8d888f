/*
 * Keeps the set of players whose client announced itself on the hello channel, and pushes each of
 * them a JSON snapshot of their party over the outgoing channel. The snapshot takes membership,
 * displayed rows, names and ready state from Parties, and adds live health, resource, class and
 * distance for each member. While a player is active here, Parties.fallback removes their boss
 * bars, so the two displays are never shown together.
 */
package local.forgehud;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import local.forgehud.api.Hero;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.messaging.PluginMessageListener;

final class PartyBridge implements PluginMessageListener {
    final ForgeCore core;
    final Set<UUID> clients = new HashSet<>();
    PartyBridge(ForgeCore core) {
        this.core = core;
        core.getServer().getMessenger().registerOutgoingPluginChannel(core, "forgehud:party");
        core.getServer().getMessenger().registerIncomingPluginChannel(core, "forgehud:party_hello", this);
    }
    @Override public void onPluginMessageReceived(String channel, Player player, byte[] data) {
        // The hello must be exactly one byte with value 1; it is ignored without permission or
        // when client controls are off.
        if (data.length == 1 && data[0] == 1 && player.hasPermission("forgehud.use")
                && core.getConfig().getBoolean("controls.client-enabled", true)) clients.add(player.getUniqueId());
    }
    /**
     * Rechecks the config on every call, so turning client controls off deactivates the bridge
     * without clearing clients.
     */
    boolean active(Player player) { return clients.contains(player.getUniqueId()) && core.getConfig().getBoolean("controls.client-enabled", true); }
    void send(Player recipient) {
        // Only registered clients get a payload, and they always get one, with no member rows when
        // inactive, hidden or not in a party.
        if (!clients.contains(recipient.getUniqueId())) return;
        Parties.View view = core.parties.view(recipient);
        JsonObject data = new JsonObject(); JsonArray members = new JsonArray(); data.add("members", members);
        data.addProperty("provider", core.parties.linked ? "DungeonForge" : "ForgeHUD");
        data.addProperty("skills", core.hero(recipient) != null || core.forgeClasses != null && core.forgeClasses.view(recipient) != null);
        if (active(recipient) && core.parties.visible(recipient) && view != null) for (UUID id : core.parties.displayMembers(recipient, view)) {
            Player member = Bukkit.getPlayer(id); Hero hero = member == null ? null : core.hero(member);
            JsonObject row = new JsonObject(); row.addProperty("id", id.toString()); row.addProperty("name", core.parties.name(id));
            row.addProperty("leader", view.leader().equals(id)); row.addProperty("ready", core.parties.isReady(view, id));
            ForgeClassesBridge.View other = member == null || core.forgeClasses == null ? null : core.forgeClasses.view(member);
            row.addProperty("online", member != null); row.addProperty("down", member != null && member.isDead());
            row.addProperty("class", hero != null ? hero.cls.displayName() : other != null ? other.name() : "Adventurer");
            row.addProperty("level", hero != null ? hero.level : other != null ? other.level() : 0);
            // Members without a Hero get a fixed default colour.
            row.addProperty("color", hero == null ? 0x98a5b6 : hero.cls.accent().asRGB());
            row.addProperty("hp", member == null ? 0 : member.getHealth()); row.addProperty("maxHp", member == null ? 20 : core.maxHealth(member));
            row.addProperty("resource", hero != null ? hero.resource : other != null ? other.resource() : 0);
            row.addProperty("maxResource", hero != null ? hero.max() : other != null ? other.max() : 0);
            // Distance is in whole blocks, -1 for another world and -2 for an offline member.
            row.addProperty("distance", member == null ? -2 : member.getWorld().equals(recipient.getWorld()) ? (int) member.getLocation().distance(recipient.getLocation()) : -1);
            members.add(row);
        }
        // total counts the whole party, so it can exceed the rows sent when self is hidden or
        // rows() caps them.
        data.addProperty("total", view == null ? 0 : view.members().size());
        recipient.sendPluginMessage(core, "forgehud:party", data.toString().getBytes(StandardCharsets.UTF_8));
    }
}
