/*
 * Shows ForgeCraft collection items from forgecraft-catalog.json in a paged chest menu, and
 * handles a command that opens the menu, reports the catalog size or gives an item. Entries keep
 * file order in a LinkedHashMap keyed by id, and an empty map makes every command report that the
 * collection is not installed. Giving runs a datapack function named after the id, executed as the
 * target player from the console. Each page holds 28 items in the inner 4x7 grid of a 54-slot
 * inventory, with page arrows in the bottom corners.
 */
package local.forgehud;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

final class ForgeCraftCollection implements TabExecutor {
    final ForgeCore core;
    final Map<String, JsonObject> items = new LinkedHashMap<>();
    ForgeCraftCollection(ForgeCore core) {
        this.core = core;
        Path path = core.getDataFolder().toPath().resolve("forgecraft-catalog.json");
        if (!Files.isRegularFile(path)) return;
        try {
            // The file must be a JSON array of objects that each have an id. Any malformed entry
            // or rejected id throws and clears everything already loaded, so the catalog loads
            // fully or not at all.
            for (JsonElement element : JsonParser.parseString(Files.readString(path)).getAsJsonArray()) {
                JsonObject object = element.getAsJsonObject();
                String id = object.get("id").getAsString();
                // An id is two segments of lowercase letters, digits and underscores joined by one
                // slash, for example "pack_a/item_1".
                if (!id.matches("[a-z0-9_]+/[a-z0-9_]+")) throw new IllegalArgumentException("Invalid collection ID");
                items.put(id, object);
            }
        } catch (Exception exception) {
            items.clear();
            core.getLogger().warning("ForgeCraft collection catalog unavailable: " + exception.getMessage());
        }
    }
    ItemStack icon(JsonObject object) {
        // An unrecognised base_item falls back to paper, while the item model key still uses the
        // catalog id under the forgecraft_items namespace.
        Material material = Material.matchMaterial(object.get("base_item").getAsString());
        ItemStack stack = new ItemStack(material == null ? Material.PAPER : material);
        ItemMeta meta = stack.getItemMeta();
        meta.setDisplayName("§e" + object.get("name").getAsString());
        meta.setItemModel(new NamespacedKey("forgecraft_items", object.get("id").getAsString()));
        meta.setLore(List.of("§7" + object.get("id").getAsString(),
                "§7" + (object.get("native").getAsBoolean() ? "Native Minecraft item" : "Model / integration item"),
                "§8Admin click: give one"));
        stack.setItemMeta(meta);
        return stack;
    }
    void give(Player player, String id) {
        // Ids not in the catalog are ignored, so only catalogued function names are ever
        // dispatched.
        if (!items.containsKey(id)) return;
        Bukkit.dispatchCommand(Bukkit.getConsoleSender(),
                "execute as " + player.getName() + " run function forgecraft_items:give/" + id);
    }
    void open(Player player, String pack, int page) {
        List<JsonObject> entries = items.values().stream()
                .filter(object -> pack.equals("all") || object.get("pack").getAsString().equals(pack)).toList();
        // The page count is the ceiling of size/28 with a minimum of 1: 0 entries give 1 page, 28
        // give 1 page and 29 give 2.
        int max = Math.max(1, (entries.size() + 27) / 28);
        // The page is clamped to [0, max-1], so clicking an arrow past either end reopens the same
        // page.
        int current = Math.max(0, Math.min(max - 1, page));
        ForgeCore.Menu menu = new ForgeCore.Menu() {
            @Override void click(Player clicker, int slot) {
                if (slot == 45) { open(clicker, pack, current - 1); return; }
                if (slot == 53) { open(clicker, pack, current + 1); return; }
                // Maps a chest slot back to a grid cell; for example, slot 21 gives row 1 and
                // column 2, which is index current*28+9. Border slots give out-of-range rows or
                // columns and are rejected.
                int row = slot / 9 - 1; int column = slot % 9 - 1;
                int index = current * 28 + row * 7 + column;
                if (row < 0 || row >= 4 || column < 0 || column >= 7 || index >= entries.size()) return;
                // Players without the permission can browse, but their clicks do nothing.
                if (clicker.hasPermission("forgehud.admin"))
                    give(clicker, entries.get(index).get("id").getAsString());
            }
        };
        menu.inv = Bukkit.createInventory(menu, 54, "ForgeCraft " + pack + " " + (current + 1) + "/" + max);
        // This is the inverse of the click mapping: index 9 goes to slot 10+1*9+2=21.
        for (int index = 0; index < 28 && current * 28 + index < entries.size(); index++)
            menu.inv.setItem(10 + index / 7 * 9 + index % 7, icon(entries.get(current * 28 + index)));
        for (int slot : new int[] {45, 53}) {
            ItemStack arrow = new ItemStack(Material.ARROW);
            ItemMeta meta = arrow.getItemMeta(); meta.setDisplayName(slot == 45 ? "Previous page" : "Next page");
            arrow.setItemMeta(meta); menu.inv.setItem(slot, arrow);
        }
        player.openInventory(menu.inv);
    }
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (items.isEmpty()) {
            sender.sendMessage("ForgeCraft collection is not installed: catalog, resource pack and give-function datapack are required.");
            return true;
        }
        // "status" is open to every sender and is checked before give.
        if (args.length > 0 && args[0].equals("status")) {
            sender.sendMessage("ForgeCraft collection items=" + items.size());
            return true;
        }
        // Give needs exactly three arguments and the admin permission. Anything else falls
        // through, so a non-admin typing "give" opens a menu for a pack named "give".
        if (args.length == 3 && args[0].equals("give") && sender.hasPermission("forgehud.admin")) {
            Player target = Bukkit.getPlayerExact(args[1]);
            if (target != null && items.containsKey(args[2])) give(target, args[2]);
            else sender.sendMessage("Unknown player or collection item.");
            return true;
        }
        // Non-player senders that reach this point get no reply.
        if (sender instanceof Player player) open(player, args.length == 0 ? "all" : args[0], 0);
        return true;
    }
    public List<String> onTabComplete(CommandSender s, Command c, String a, String[] args) {
        // The pack suggestions are a fixed list and are not taken from the catalog.
        if (args.length == 1) return List.of("all", "nightblade", "warbringer", "lightwarden", "gravecaller", "mmo");
        if (args.length == 3 && args[0].equals("give") && s.hasPermission("forgehud.admin"))
            return items.keySet().stream().filter(id -> id.startsWith(args[2])).toList();
        return List.of();
    }
}
