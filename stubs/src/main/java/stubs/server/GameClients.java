/* The stand-in server's side of players whose game runs the client mod (`join NAME client`): each
 * gets a StandInClient whose plugin messages reach the server's Messenger as that player's, whose
 * canSend follows the Messenger's incoming channels and whose chat commands the player types.
 * Messages the server sends the player reach the client; every server tick ticks the clients after
 * the server's own work (with the tab list of the other players online); quit disconnects; when
 * that player joins again with the client, the same game reconnects. Each tick the client also
 * learns what the player wears in the armor slots (equippable slot, asset, glint), as the local
 * player's equipment. Console lines NAME press|release KEY, NAME screen, NAME hud, NAME screenshot
 * FILE, the mouse lines, NAME armor and NAME reload go to the client, and print what the client
 * sent while they ran. */
package stubs.server;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import io.papermc.paper.datacomponent.DataComponentTypes;
import io.papermc.paper.datacomponent.item.Equippable;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.StandInMeta;
import stubs.client.StandInClient;

final class GameClients {
    private final StandInServer server;
    private final File runDir;
    private final Map<StandInPlayer, StandInClient> games = new LinkedHashMap<>();
    /** Games whose player quit, by name, kept for a later join. */
    private final Map<String, StandInClient> left = new LinkedHashMap<>();
    /** What the clients sent during a console line, or null outside one. */
    private List<String> sent;

    GameClients(StandInServer server, File runDir) { this.server = server; this.runDir = runDir; }

    void join(StandInPlayer p) {
        StandInClient game = left.remove(p.name);
        boolean again = game != null;
        if (again) game.reconnect();
        else {
            String name = p.name;
            game = new StandInClient(p.getUniqueId(), (channel, bytes) -> {
                if (sent != null) sent.add(name + "'s client sent " + channel + " " + StandInServer.text(bytes));
                server.getMessenger().dispatchIncomingMessage(server.player(name), channel, bytes);
            }, server.getMessenger()::isIncomingChannelRegistered, command -> server.dispatchCommand(server.player(name), command),
                    new File(runDir, "clients/" + name + "/config").toPath());
        }
        p.client = game::receive;
        games.put(p, game);
        server.print(p.name + "'s client " + (again ? "reconnected" : "started"));
    }

    void tick() {
        for (Map.Entry<StandInPlayer, StandInClient> e : List.copyOf(games.entrySet())) {
            Set<UUID> list = new LinkedHashSet<>();
            for (Player other : server.getOnlinePlayers()) if (other != e.getKey()) list.add(other.getUniqueId());
            e.getValue().playerList(list);
            Map<String, String[]> worn = new LinkedHashMap<>();
            for (EquipmentSlot slot : List.of(EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET)) {
                ItemStack item = e.getKey().inventory.getItem(slot);
                if (item == null || item.isEmpty()) continue;
                Equippable q = item.getData(DataComponentTypes.EQUIPPABLE);
                boolean glint = item.getItemMeta() instanceof StandInMeta m && Boolean.TRUE.equals(m.glint());
                worn.put(slot.name(), new String[] { q == null ? "" : q.slot().name(), q == null || q.assetId() == null ? "" : q.assetId().asString(), glint ? "glint" : "" });
            }
            e.getValue().equipment(worn);
            e.getValue().tick();
        }
    }

    void quit(StandInPlayer p) {
        StandInClient game = games.remove(p);
        if (game == null) return;
        p.client = null;
        game.disconnect();
        left.put(p.name, game);
    }

    void command(StandInPlayer p, String[] words) {
        StandInClient game = games.get(p);
        if (game == null) throw new IllegalArgumentException(p.name + " plays without the client mod (join NAME client)");
        sent = new ArrayList<>();
        try { server.print(game.command(words)); sent.forEach(server::print); } finally { sent = null; }
    }
}
