/*
 * Exercises the arsenal item catalogue and the ForgeCraft collection through scripted Console
 * sessions and, where a file is read only at startup, a new server on the same folder. Arsenal
 * tests open menus by clicking card slots, give items by id, pack or category, and use potions,
 * keys, chests, scrolls, tomes, runes and pouches, checking inventory, action bar, effects and
 * positions in the printed output. Collection tests write forgecraft-catalog.json, restart, then
 * page through the menu and check that giving runs a datapack function as a console command.
 */
package local.forgehud;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import org.junit.jupiter.api.Test;
import stubs.server.StandInServer;

/** Issue 7, jobs 5-7: the arsenal catalogue and its items, and the ForgeCraft collection. */
class ArsenalTest {
    /**
     * A native Minecraft item of pack mmo in the catalog's JSON shape, reused by both collection
     * tests.
     */
    static final String APPLE = "{\"id\":\"mmo/apple\",\"name\":\"Apple\",\"base_item\":\"apple\",\"native\":true,\"pack\":\"mmo\"}";

    /** 30 blades of the nightblade pack, then an apple: two pages. */
    static String catalog() {
        StringBuilder b = new StringBuilder("[");
        // Each blade ends with a comma so the apple can close the array: 31 items, of which page 1
        // holds 28 (Blade 0 to Blade 27).
        for (int i = 0; i < 30; i++) b.append("{\"id\":\"nightblade/blade_" + i + "\",\"name\":\"Blade " + i
                + "\",\"base_item\":\"netherite_sword\",\"native\":false,\"pack\":\"nightblade\"},");
        return b + APPLE + "]";
    }

    /** Stops the server and starts it again on the same folder, as an admin restarts after adding a file. */
    static StandInServer restart(Console c) throws Exception {
        // The old server is stopped before a new one opens the same folder.
        c.server.stop();
        StandInServer s = new StandInServer(c.dir);
        // The same yml set loads in the order given for the Console's own arguments.
        for (String yml : StandInServer.order(new String[] {"--with", "classes"})) s.load(yml);
        // The caller owns the returned server and must stop it at the end of the test.
        return s;
    }

    static String run(StandInServer s, String... lines) {
        // Each command's output is appended in order into one string.
        StringBuilder out = new StringBuilder();
        for (String line : lines) out.append(s.run(line));
        return out.toString();
    }

    @Test
    void catalogueOpensByCardOrNameListsAndGives() {
        Console c = new Console("arsenal-menus", "--with", "classes");
        c.run("join p1 op", "join p2");
        String home = c.run("p1 /arsenal", "p1 show");
        // Cards at 20, 22 and 32 show each category with its item count.
        assertTrue(home.contains("inventory: Arsenal • Weapons, tools & treasures") && home.contains("20: Potions & Elixirs (8)")
                && home.contains("22: Keys & Loot Chests (12)") && home.contains("32: Relics (1)"), home);
        String potions = c.run("p1 click 20", "tick 1", "p1 show");
        assertTrue(potions.contains("inventory: Arsenal • Potions & Elixirs") && potions.contains("11: Mana Tonic"), potions);
        // An op's click on an item puts it in the held hotbar slot.
        assertTrue(c.run("p1 click 11", "tick 1", "p1 show").contains("hotbar (held 0): [0] Mana Tonic"));
        // Slot 53 on a category screen takes the whole category, here every key and chest.
        String keys = c.run("p1 /arsenal keys", "p1 click 53", "tick 1", "p1 show");
        assertTrue(keys.contains("inventory: Arsenal • Keys & Loot Chests") && keys.contains("[1] Copper Key") && keys.contains("Celestial Reliquary"), keys);
        // list prints the total of 51 and starts with the ids sorted.
        assertTrue(c.run("p1 /arsenal list", "p1 show").contains("Arsenal (51): abyssal_fang, abyssal_reaver"));
        // give accepts an item id with an amount, a pack (infernal yields its cleaver and longbow)
        // or a category (relics).
        String given = c.run("/arsenal give p2 key_gold 3", "/arsenal give p2 infernal", "/arsenal give p2 relics", "p2 show");
        assertTrue(given.contains("[console] FORGE_OK arsenal key_gold") && given.contains("[0] 3x Gilded Key") && given.contains("[1] Infernal Cleaver")
                && given.contains("[2] Pyre Longbow") && given.contains("[3] Crown of the Drowned King"), given);
    }

    @Test
    void onlyAdminsGiveFromTheCommandOrTheCatalogue() {
        Console c = new Console("arsenal-admin", "--with", "classes");
        c.run("join p1 op", "join p2");
        assertTrue(c.run("p2 /arsenal give p2 coin_gold", "p2 show").contains("Only admins can grant arsenal items."));
        String browse = c.run("p2 /arsenal potions", "p2 click 10", "p2 click 53", "tick 1", "p2 show");
        // For non-op p2 the item click and slot 53 give nothing: the hotbar line ends empty and no
        // take-all button is drawn.
        assertTrue(browse.contains("10: Healing Draught") && !browse.contains("Take the whole set") && browse.contains("hotbar (held 0):\n"), browse);
        assertTrue(c.run("p1 /arsenal give p2 nothing", "p1 show").contains("Unknown arsenal item nothing"));
        // An unknown player gives the usage line rather than an item error.
        assertTrue(c.run("p1 /arsenal give nobody coin_gold", "p1 show").contains("/arsenal give <player> <item|pack|category> [amount]"));
    }

    @Test
    void potionsFeedTheResourceAndAKeyOpensItsChest() {
        Console c = new Console("arsenal-use", "--with", "classes");
        // A warbringer's resource is mana (♦); each potion is selected with hold before drinking.
        c.run("join p1 op", "p1 /class warbringer", "/arsenal give p1 potion_mana", "/arsenal give p1 potion_strength", "p1 hold 1", "p1 drink");
        assertTrue(c.run("tick 4", "p1 show").matches("(?s).*actionbar: ♦ (59|60)/100.*"), "mana +60");
        String strength = c.run("p1 hold 2", "p1 drink", "tick 4", "p1 show");
        // Strength must not raise the reading and must be used up.
        assertTrue(strength.matches("(?s).*actionbar: ♦ (58|59|60)/100.*") && !strength.contains("Elixir of Strength"), "no resource from strength: " + strength);

        c.run("join p2", "/arsenal give p2 chest_gold");
        String sealed = c.run("p2 use", "p2 show");
        // Without the right key the chest stays put and names the key it needs.
        assertTrue(sealed.contains("Sealed — you need a §fGilded Key") && sealed.contains("[0] Gilded Chest"), sealed);
        c.run("/arsenal give p2 key_silver");
        // After a silver key the chest is still there with its rarity, so keys match their chest's
        // tier.
        assertTrue(c.run("p2 use", "p2 show").contains("[0] Gilded Chest | RARE"), "a silver key does not open a gold chest");
        c.run("/arsenal give p2 key_gold");
        String opened = c.run("p2 use", "p2 show");
        // The gold key and chest are consumed and the silver key is kept, but no coins have
        // arrived yet.
        assertTrue(!opened.contains("Gilded Chest |") && !opened.contains("Gilded Key |") && opened.contains("Silver Key |") && !opened.contains("Gold Coin"), opened);
        String loot = c.run("tick 30", "p2 show");
        // Thirty ticks later the loot is announced and lands as 10 to 15 gold coins.
        assertTrue(loot.matches("(?s).*chat: \\+ 1[0-5]× Gold Coin.*") && loot.contains("Gold Coin | UNCOMMON"), loot);
    }

    @Test
    void scrollsTomesRunesAndThePouchAct() {
        Console c = new Console("arsenal-arcana", "--with", "classes");
        c.run("join p1 op", "/arsenal give p1 scroll_blink", "p1 use");
        // From the spawn at z 0.5 the blink lands 12 blocks ahead at z 12.5.
        assertTrue(c.run("entities").contains("PLAYER 'p1' health=20.0 at 0.5,64.0,12.5"), "blink 12 blocks ahead");
        // Looking at the pig aims the second blink, after which p1's position must be unchanged.
        c.run("spawn pig Porky", "p1 look Porky", "/arsenal give p1 scroll_blink", "p1 use");
        assertTrue(c.run("entities").contains("PLAYER 'p1' health=20.0 at 0.5,64.0,12.5"), "a blink toward the floor stays on it");
        c.run("/arsenal give p1 scroll_recall", "p1 use", "tick 30");
        // After 30 ticks the recall still shows 2 seconds left and p1 has not moved.
        assertTrue(c.run("p1 show").contains("actionbar: §bRecalling… 2s") && c.run("entities").contains("at 0.5,64.0,12.5"));
        assertTrue(c.run("tick 30", "entities").contains("PLAYER 'p1' health=20.0 at 0.5,64.0,0.5"), "home at the spawn");
        c.run("/arsenal give p1 scroll_warding", "p1 use", "/arsenal give p1 tome_shadow", "p1 use", "/arsenal give p1 rune_fire", "p1 use");
        String fx = c.run("p1 show");
        // Each consumable adds its effects in the order used and leaves the hand empty.
        assertTrue(fx.contains("effects: RESISTANCE 2 60s, ABSORPTION 3 60s, NIGHT_VISION 1 300s, HASTE 2 300s, FIRE_RESISTANCE 1 600s")
                && fx.contains("hotbar (held 0):\n"), fx);
        String coins = c.run("/arsenal give p1 coin_pouch", "p1 use", "p1 show");
        // One pouch yields 2 to 7 gold and 6 to 25 silver coins.
        assertTrue(coins.matches("(?s).*\\[0] [2-7]x Gold Coin.*\\[1] ([6-9]|1[0-9]|2[0-5])x Silver Coin.*"), coins);
        String treasure = c.run("/arsenal give p1 scroll_treasure", "p1 hold 2", "p1 use", "p1 show");
        assertFalse(treasure.contains("Treasure Map Scroll"), treasure);
        // The treasure scroll is used up and adds at least 7 silver over the pouch's count.
        assertTrue(silver(treasure) >= silver(coins) + 7, "a silver chest's loot: " + treasure);
    }

    static int silver(String show) {
        // Reads the first silver stack count shown, or 0 when there is none.
        var m = java.util.regex.Pattern.compile("(\\d+)x Silver Coin").matcher(show);
        return m.find() ? Integer.parseInt(m.group(1)) : 0;
    }

    @Test
    void collectionNeedsItsCatalogThenPagesAndGives() throws Exception {
        Console c = new Console("collection", "--with", "classes");
        // Without the catalog file the command reports the collection missing.
        assertTrue(c.run("join p1 op", "p1 /collection", "p1 show").contains("ForgeCraft collection is not installed"));
        Files.writeString(c.data("forgecraft-catalog.json").toPath(), catalog());
        // From here on commands go to the new server s, not to c.
        StandInServer s = restart(c);
        String page = run(s, "join p1 op", "join p2", "p1 /collection status", "p1 /collection", "p1 show");
        // 31 items make two pages; page 1 ends with Blade 27 in slot 43.
        assertTrue(page.contains("ForgeCraft collection items=31") && page.contains("inventory: ForgeCraft all 1/2")
                && page.contains("43: Blade 27 | nightblade/blade_27 | Model / integration item") && !page.contains("Blade 28"), page);
        // Slot 53 turns forward; a second click on the last page stays at 2/2, and slot 45 goes
        // back.
        String next = run(s, "p1 click 53", "p1 click 53", "p1 show");
        assertTrue(next.contains("ForgeCraft all 2/2") && next.contains("10: Blade 28") && next.contains("12: Apple | mmo/apple | Native Minecraft item"), next);
        assertTrue(run(s, "p1 click 45", "p1 show").contains("ForgeCraft all 1/2"));
        // Slot 11 on page 1 holds blade_1; an admin click runs its give function as p1 through the
        // console.
        assertTrue(run(s, "p1 click 11").contains("console command (no handler): execute as p1 run function forgecraft_items:give/nightblade/blade_1"));
        assertTrue(run(s, "/collection give p2 mmo/apple").contains("console command (no handler): execute as p2 run function forgecraft_items:give/mmo/apple"));
        assertTrue(run(s, "p1 /collection give p2 mmo/pear", "p1 show").contains("Unknown player or collection item."));
        // A pack name after /collection filters the pages; mmo holds only the apple.
        assertTrue(run(s, "p2 /collection mmo", "p2 show").contains("inventory: ForgeCraft mmo 1/1"));
        assertFalse(run(s, "p2 click 10").contains("console command"), "only admins give");
        s.stop();
    }

    @Test
    void aCatalogWithABadIdIsNotInstalled() throws Exception {
        Console c = new Console("collection-bad", "--with", "classes");
        // One id with capitals leaves the whole catalog unavailable, the valid apple included.
        Files.writeString(c.data("forgecraft-catalog.json").toPath(), "[" + APPLE + ",{\"id\":\"Mmo/Pear\",\"name\":\"Pear\",\"base_item\":\"apple\",\"native\":true,\"pack\":\"mmo\"}]");
        StandInServer s = restart(c);
        // The rejection is written to the server log during startup.
        assertTrue(String.join("\n", s.log).contains("ForgeCraft collection catalog unavailable: Invalid collection ID"));
        assertTrue(run(s, "join p1 op", "p1 /collection status", "p1 show").contains("ForgeCraft collection is not installed"));
        s.stop();
    }
}
