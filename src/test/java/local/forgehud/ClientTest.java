/*
 * Tests players whose game runs the client mod, joined with "join NAME client", against a server
 * with the classes plugin. console() writes each player's forgehud-controls.json before the join.
 * "hud" lists the text the client draws, and press, release, screen and screenshot drive input and
 * capture frames. keys() turns key glyphs in the action bar back into characters. dataAge and
 * field reach by reflection into the client's own class loader to age its panel timestamps.
 */
package local.forgehud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;

/** The client mod (issue 11): players whose game runs it, joined with `join NAME client`. */
class ClientTest {
    /**
     * The key hint and self-panel title drawn with default controls and layout, with the position
     * and scale the hud listing prints.
     */
    static final String HINT = "\"Left Alt + 1 / 2 / 3 / 4 / 5 / 6 / 7\" at 132,184 scale 1.00";
    static final String SELF = "\"Nightblade\" at 46,224 scale 0.85";

    /** A server with the class plugin; each named player gets this forgehud-controls.json before joining. */
    static Console console(String name, String... files) {
        Console c = new Console("client-" + name, "--with", "classes");
        for (int i = 0; i < files.length; i += 2) {
            // Files go under clients/<player>/config and must exist before that player's join.
            // Arguments come in name, JSON pairs.
            File f = new File(c.dir, "clients/" + files[i] + "/config/forgehud-controls.json");
            f.getParentFile().mkdirs();
            try { Files.writeString(f.toPath(), files[i + 1]); } catch (Exception e) { throw new IllegalStateException(e); }
        }
        return c;
    }

    @Test
    void startReadsTheSettingsFile() {
        Console c = console("start", "p1", "{\"modifier\":346,\"skills\":[81,87,69,82,84,89,85],\"layoutVersion\":2,\"selfAnchor\":0,\"selfX\":40,\"selfY\":20,\"selfScale\":1.0}");
        String hud = c.run("join p1 op client", "p1 /class nightblade", "tick 10", "p1 hud");
        // The file sets other keys and a version-2 layout, so both the hint and the self panel
        // move away from the HINT and SELF defaults.
        assertTrue(hud.contains("\"Right Alt + Q / W / E / R / T / Y / U\""), hud);
        assertTrue(hud.contains("\"Nightblade\" at 80,26 scale 1.00"), hud);
    }

    @Test
    void handshakeEnrolsTheClientAndKeysRead1To7() {
        Console c = new Console("client-handshake", "--with", "classes");
        c.run("join p1 op client", "join p2 op", "p1 /class nightblade", "p2 /class nightblade", "p1 pack loaded", "p2 pack loaded", "tick 4");
        String status = c.run("/hud classstatus");
        // Only the client player reports companion=true; both players have the same 8 skills and
        // 43 nodes.
        assertTrue(status.contains("p1 class=nightblade skills=8 nodes=43 companion=true"), status);
        assertTrue(status.contains("p2 class=nightblade skills=8 nodes=43 companion=false"), status);
        assertEquals("1234567", keys(c.run("p1 show")));
        // Without the mod, the skill keys are the numbers around held slot 0, so they read 2 to 8;
        // the client player's modifier keys read 1 to 7.
        assertEquals("2345678", keys(c.run("p2 show")));
    }

    /** The digits of the d_key_ glyphs in the rendered action bar. */
    static String keys(String show) {
        JsonObject glyphs = JsonParser.parseReader(new InputStreamReader(ClientTest.class.getResourceAsStream("/glyphs.json"), StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("glyphs");
        Map<Integer, Character> digits = new HashMap<>();
        // Each d_key_ glyph's first code point maps to the char whose value is the number after
        // the prefix.
        for (String name : glyphs.keySet()) if (name.startsWith("d_key_")) digits.put(glyphs.getAsJsonObject(name).get("char").getAsString().codePointAt(0), (char) Integer.parseInt(name.substring(6)));
        // Only the first action-bar line is decoded; orElseThrow fails the test when the output
        // has none.
        String bar = show.lines().filter(l -> l.startsWith("actionbar: ")).findFirst().orElseThrow();
        StringBuilder out = new StringBuilder();
        // Code points rather than chars, so glyphs outside the basic plane match whole. Everything
        // else in the bar is dropped, and order is kept.
        bar.codePoints().filter(digits::containsKey).forEach(cp -> out.append(digits.get(cp)));
        return out.toString();
    }

    @Test
    void altNumberCastsAndOtherKeysPass() {
        Console c = new Console("client-cast", "--with", "classes");
        c.run("join p1 op client", "p1 /class nightblade", "tick 2");
        String press = c.run("p1 press LEFT_ALT", "p1 press 6");
        // With Left Alt held, the 6 press never reaches the game and goes to the server as a cast
        // message.
        assertTrue(press.contains("6 press: cancelled before the game saw it\np1's client sent forgehud:cast hex:0106"), press);
        String held = c.run("p1 press 6", "p1 release 6");
        // Repeat and release of the same key are swallowed too but send nothing, so holding the
        // key casts only once.
        assertTrue(held.contains("6 repeat: cancelled before the game saw it") && held.contains("6 release: cancelled before the game saw it") && !held.contains("sent"), held);
        c.run("p1 show");
        // One cast of skill 6 took energy from 100 to 85.
        assertTrue(c.run("p1 /class stats", "p1 show").contains("resource=85 pips=0 casts=1"));
        c.run("p1 press 6", "p1 release 6", "tick 4");
        // The next press, four ticks later, only shows the 15-second cooldown.
        assertTrue(c.run("p1 show").contains("Evasion · 15s"), "the second cast meets the cooldown");
        String plain = c.run("p1 release LEFT_ALT", "p1 press 6", "p1 release 6");
        // Once the modifier is released, the key passes to the game and no cast goes out.
        assertTrue(plain.contains("6 press: reached the game") && !plain.contains("sent"), plain);
        // F8 never reaches the game and opens the controls screen, which lists skill slot 1 on key
        // 1.
        assertTrue(c.run("p1 press F8").contains("F8 press: cancelled before the game saw it; screen now ControlsScreen"));
        assertTrue(c.run("p1 screen").contains("[Skill slot 1: 1] at 130,42"));
    }

    @Test
    void keyHintShowsOnceThePartySnapshotSaysSkills() {
        Console c = new Console("client-hint", "--with", "classes");
        // The hint appears only once the party snapshot reports skills, so a player with no class
        // sees none.
        assertFalse(c.run("join p1 op client", "tick 10", "p1 hud").contains("Left Alt"), "no skills without a class");
        assertTrue(c.run("p1 /class nightblade", "tick 10", "p1 hud").contains(HINT));
    }

    @Test
    void selfAndPartyPanelsFromLiveData() throws Exception {
        // p3 turns off the compact party panel and places it at a version-2 position; p1 has no
        // file and draws the defaults.
        Console c = console("panels", "p3", "{\"layoutVersion\":2,\"partyCompact\":false,\"partyAnchor\":2,\"partyX\":20,\"partyY\":20,\"partyScale\":1.0}");
        c.run("join p1 op client", "join p2 op", "join p3 op client", "p1 /class nightblade", "p2 /class warbringer",
                "p1 /fparty create", "p1 /fparty invite p2", "p2 /fparty accept", "p1 /fparty invite p3", "p3 /fparty accept", "tick 10");
        String hud = c.run("p1 hud");
        // "3 / 3" counts the three members, and the p2 and p3 rows sit 22 pixels apart (155 to
        // 177).
        for (String text : List.of(SELF, "\"20 / 20\" at 77,234", "\"Energy 100/100\" at 46,250", "\"FELLOWSHIP\" at 14,119 scale 0.80", "\"3 / 3\"", "\"p2\" at 37,155", "\"p3\" at 37,177"))
            assertTrue(hud.contains(text), text + " in\n" + hud);
        String full = c.run("p3 hud");
        assertTrue(full.contains("\"FELLOWSHIP\" at 309,21 scale 1.00") && full.contains("\"Warbringer 1 · 2m\""), full);
        // vitals keep coming past the server's 100-tick lapse: the hello repeats
        c.run("tick 200", "p1 show");
        assertTrue(c.run("tick 5", "p1 show").contains("message: forgehud:vitals {\"name\":\"Nightblade\""));
        // health eases back after a respawn
        c.run("p2 die", "tick 20", "p2 respawn", "tick 9");
        List<Integer> green = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            File shot = new File(c.dir, "shot" + i + ".png");
            c.run("tick", "p1 screenshot " + shot);
            var image = ImageIO.read(shot);
            int n = 0;
            // Counts the pixels of one exact ARGB value in each frame; the count must grow on
            // every tick while p2's health eases back.
            for (int y = 0; y < image.getHeight(); y++) for (int x = 0; x < image.getWidth(); x++) if (image.getRGB(x, y) == 0xFF6CB393) n++;
            green.add(n);
        }
        assertTrue(green.get(0) < green.get(1) && green.get(1) < green.get(2) && green.get(2) < green.get(3), green.toString());
    }

    @Test
    void dungeonPanelFromALiveDungeonForgeRun() {
        Console c = new Console("client-dungeon", "--with", "dungeonforge,classes");
        c.run("join p1 op client", "join p2", "p1 /class nightblade", "p2 /class warbringer", "tick 10",
                "p1 /fparty create", "p1 /fparty invite p2", "p2 /fparty accept");
        assertFalse(c.run("tick", "p1 hud").contains("Crypt of Embers"), "no panel outside a run");
        String hud = c.run("p1 /fparty join", "tick 10", "/dfrun clear", "tick 10", "p1 hud");
        for (String text : List.of("\"Crypt of Embers\" at 325,44 scale 0.85", "\"Bone Crypt\"", "\"Rooms 1 / 3\"", "\"FELLOWSHIP\"", SELF))
            assertTrue(hud.contains(text), text + " in\n" + hud);
        assertTrue(c.run("/dfrun boss", "tick 10", "p1 hud").contains("\"Defeat the dungeon boss\""));
        assertFalse(c.run("/dfrun end success", "tick 10", "p1 hud").contains("Crypt of Embers"), "the run is over");
        ForgeCore.get().dungeonRuns.clients.clear();
        // The message is sent by hand with elapsed but no remaining time.
        c.server.getPlayerExact("p1").sendPluginMessage(ForgeCore.get(), "forgehud:dungeon",
                "{\"run\":\"r\",\"name\":\"Open Halls\",\"objective\":\"Explore\",\"elapsed\":125}".getBytes(StandardCharsets.UTF_8));
        // 125 seconds is 2 × 60 + 5, drawn as 02:05.
        assertTrue(c.run("tick", "p1 hud").contains("\"02:05\""), "a snapshot without remaining shows its elapsed clock");
    }

    @Test
    void invalidSettingsLeaveTheDefaults() {
        // Each player gets one file broken in a single way: six skill keys, two other skill lists,
        // a modifier equal to menu, a NaN scale and JSON cut short. Every one must fall back to
        // the default hint.
        Console c = console("valid",
                "six", "{\"skills\":[49,50,51,52,53,54],\"layoutVersion\":2}",
                "dup", "{\"skills\":[49,50,51,52,53,54,342],\"layoutVersion\":2}",
                "low", "{\"skills\":[49,50,51,52,53,54,31],\"layoutVersion\":2}",
                "same", "{\"modifier\":301,\"menu\":301,\"layoutVersion\":2}",
                "nan", "{\"partyScale\":NaN,\"modifier\":346,\"layoutVersion\":2}",
                "bad", "{\"modifier\":");
        for (String p : List.of("six", "dup", "low", "same", "nan", "bad")) {
            String hud = c.run("join " + p + " op client", p + " /class nightblade", "tick 10", p + " hud");
            assertTrue(hud.contains("\"Left Alt + 1 / 2 / 3 / 4 / 5 / 6 / 7\""), p + ": " + hud);
        }
    }

    @Test
    void layoutBeforeVersion2GetsTheDefaultLayoutButKeepsKeys() {
        Console c = console("layout", "p1", "{\"modifier\":346,\"layoutVersion\":1,\"selfAnchor\":0,\"selfX\":40,\"selfY\":20,\"selfScale\":1.0}");
        String hud = c.run("join p1 op client", "p1 /class nightblade", "tick 10", "p1 hud");
        // The version-1 layout values are dropped, so the self panel is at the SELF default, but
        // the modifier still turns the hint into Right Alt.
        assertTrue(hud.contains(SELF) && hud.contains("\"Right Alt + 1 / 2 / 3 / 4 / 5 / 6 / 7\""), hud);
    }

    /** Dates the self, party and dungeon panels' data of p1's game (which loads its own copy of the mod) ms before now. */
    static void dataAge(Console c, long ms) throws Exception {
        // Takes whichever game the map yields first, so the tests that call this join only one
        // client player.
        Object game = ((Map<?, ?>) field(field(c.server, "clients"), "games")).values().iterator().next();
        ClassLoader mod = field(game, "game").getClass().getClassLoader();
        for (String panel : List.of("SelfHud.updated", "PartyHud.lastUpdate", "DungeonHud.updated")) {
            // The class is resolved through that game's own loader, so the static field changed is
            // the one that game reads.
            Field f = mod.loadClass("local.forgehud.client." + panel.split("\\.")[0]).getDeclaredField(panel.split("\\.")[1]);
            f.setAccessible(true);
            // The fields are static, hence the null target; now minus ms makes the data ms old.
            f.setLong(null, System.currentTimeMillis() - ms);
        }
    }

    static Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so a field declared in a
        // superclass throws NoSuchFieldException.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    void panelsHideWhenTheirDataIsOlderThanFourSecondsAndQuitClearsThem() throws Exception {
        Console c = new Console("client-stale", "--with", "dungeonforge,classes");
        c.run("join p1 op client", "join p2", "p1 /class nightblade", "p1 /fparty create", "p1 /fparty invite p2", "p2 /fparty accept",
                "p1 /fparty join", "tick 10");
        dataAge(c, 3000);
        String fresh = c.run("tick", "p1 hud");
        assertTrue(fresh.contains(SELF) && fresh.contains("\"FELLOWSHIP\"") && fresh.contains("\"Crypt of Embers\""), fresh);
        // Data 3 seconds old still draws. At 4.1 seconds it is past the four-second limit, and all
        // three panels go, leaving only the hint.
        dataAge(c, 4100);
        String stale = c.run("tick", "p1 hud");
        assertTrue(stale.contains(HINT) && !stale.contains("Nightblade") && !stale.contains("FELLOWSHIP") && !stale.contains("Crypt"), stale);
        // quit clears the panels: the same game, joined again with fresh-dated data, draws none before new data
        dataAge(c, 0);
        c.run("quit p1", "join p1 op client");
        // The data was dated now before the quit, so an empty first frame after rejoining shows
        // that the quit itself cleared the panels.
        assertEquals("no text drawn\n", c.run("tick", "p1 hud"));
        assertTrue(c.run("tick 10", "p1 hud").contains("\"FELLOWSHIP\""));
    }
}
