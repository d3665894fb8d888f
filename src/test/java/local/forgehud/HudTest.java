/*
 * Drives the ForgeHUD plugin end to end on StandInServer. start writes the bundled config.yml,
 * changed by from/to pairs, into a fresh run folder and loads the plugins. run feeds console-style
 * lines and joins their output, and the tests read each player's "show" output back line by line.
 * Rendered action bars and boss-bar widgets are turned back into glyph names through NAMES, built
 * once from glyphs.json, so assertions compare names rather than raw characters. The server field
 * holds the running instance of the current test; a test that restarts assigns the new instance to
 * it, so the AfterEach hook stops the latest one.
 */
package local.forgehud;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import local.forgehud.api.BossDisplay;
import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import stubs.server.StandInServer;

/** Issue 8: the resource pack, the rendered HUD, boss bars and the HUD footer. */
class HudTest {
    /** glyphs.json read back: char -> glyph name, and name -> char. */
    static final Map<Character, String> NAMES = new HashMap<>();
    static final Map<String, Character> CHARS = new HashMap<>();
    static {
        // Reads the "glyphs" object of glyphs.json from the test classpath once, when the class
        // loads. Each entry's "char" string gives the character; if two names used the same
        // character, the entry read later would own it in NAMES.
        JsonObject glyphs = JsonParser.parseReader(new InputStreamReader(HudTest.class.getResourceAsStream("/glyphs.json"),
                StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("glyphs");
        for (var e : glyphs.entrySet()) {
            // Only the first character of "char" is kept, so each glyph is matched as a single
            // char when rendered lines are scanned.
            char c = e.getValue().getAsJsonObject().get("char").getAsString().charAt(0);
            NAMES.put(c, e.getKey());
            CHARS.put(e.getKey(), c);
        }
    }

    /**
     * Set by start, or reassigned by a test that restarts on the same folder; null until start
     * runs.
     */
    StandInServer server;

    /**
     * The null check covers a test that fails before start assigns a server.
     */
    @AfterEach void stop() { if (server != null) server.stop(); }

    /** Starts the stand-in server with the classes plugin and the bundled config.yml changed by from/to pairs. */
    StandInServer start(String name, String... edits) throws Exception {
        // Each test gets its own folder under target/test-run, named by its first argument, so
        // tests do not share plugin data.
        File dir = new File("target/test-run/" + name);
        // Files.walk lists a folder before its contents, so the reverse order deletes the deepest
        // paths first and each directory is empty by the time it is deleted.
        if (dir.exists()) try (Stream<Path> s = Files.walk(dir.toPath())) { s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete()); }
        String config = new String(HudTest.class.getResourceAsStream("/config.yml").readAllBytes(), StandardCharsets.UTF_8);
        // Edits come in pairs, with edits[i] replaced by edits[i + 1]. An odd count ends in an
        // ArrayIndexOutOfBoundsException, and String.replace changes every occurrence of the
        // from-text, not only the first.
        for (int i = 0; i < edits.length; i += 2) {
            // A from-text that is not in config.yml fails the test here instead of silently
            // leaving the default value in place.
            assertTrue(config.contains(edits[i]), edits[i]);
            config = config.replace(edits[i], edits[i + 1]);
        }
        // The edited config is written before the server exists, so the plugin finds it when it
        // enables.
        Files.createDirectories(dir.toPath().resolve("plugins/ForgeHUD"));
        Files.writeString(dir.toPath().resolve("plugins/ForgeHUD/config.yml"), config);
        server = new StandInServer(dir);
        // Loads each plugin descriptor in the sequence StandInServer.order gives for "--with
        // classes", the same arguments the party tests pass.
        for (String yml : StandInServer.order(new String[]{"--with", "classes"})) server.load(yml);
        return server;
    }

    /**
     * Outputs are appended in line order, so a "show" at the end of a batch sees the effect of the
     * lines before it.
     */
    String run(String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) out.append(server.run(line));
        return out.toString();
    }

    /** The lines of a show that start with the prefix, without it. */
    List<String> lines(String show, String prefix) {
        // Only the start of each line is checked; a prefix in the middle of a line is not found.
        return show.lines().filter(l -> l.startsWith(prefix)).map(l -> l.substring(prefix.length())).toList();
    }

    /** The glyph names drawn in a rendered line, in order; fills without their animation frame (fill_24, not fill_24_2). */
    static List<String> glyphs(String rendered) {
        List<String> out = new ArrayList<>();
        // The pattern drops one trailing digit after a fill size: fill_24_2 becomes fill_24 and
        // mini_fill_38_1 becomes mini_fill_38, while fill_24 stays as it is. Characters not in
        // NAMES, such as plain text, add nothing.
        for (char c : rendered.toCharArray())
            if (NAMES.containsKey(c)) out.add(NAMES.get(c).replaceAll("^((mini_|boss_)?fill_\\d+)_\\d$", "$1"));
        return out;
    }

    /**
     * Takes the first "actionbar: " line of a fresh show; get(0) throws when the player has no
     * action bar line.
     */
    List<String> actionBar(String player) { return glyphs(lines(run(player + " show"), "actionbar: ").get(0)); }

    static int freePort() throws Exception {
        // Port 0 lets the operating system pick a free loopback port. The socket closes when the
        // try block ends, leaving the port for the plugin's pack server.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) { return s.getLocalPort(); }
    }

    // ---- job 1: the pack is hashed, served on pack.port and offered on join

    @Test
    void packIsHashedServedAndOffered() throws Exception {
        // The bundled zip is both the expected download and the input to the SHA-1 that the offer
        // must carry.
        byte[] bytes = HudTest.class.getResourceAsStream("/ForgeHUD-resourcepack.zip").readAllBytes();
        int port = freePort();
        // Moves pack.port from 8163 to the free port found above.
        start("hud-pack", "port: 8163", "port: " + port);
        String url = "http://127.0.0.1:" + port + "/forgehud.zip";
        // HexFormat.of() gives lowercase hex without separators, the form the offer line is
        // expected to end with.
        String sha1 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(bytes));
        // Joining is what brings the offer, and exactly one offer line must appear.
        List<String> offered = lines(run("join p1", "p1 show"), "pack offered: ");
        assertEquals(1, offered.size());
        assertTrue(offered.get(0).endsWith(" " + url + " sha1=" + sha1), offered.get(0));
        // Downloading the URL and comparing byte for byte shows that the pack server returns the
        // bundled zip unchanged.
        assertArrayEquals(bytes, URI.create(url).toURL().openStream().readAllBytes());
        // The next start puts the bundled pack back over an edited data-folder copy.
        Path copy = Path.of("target/test-run/hud-pack/plugins/ForgeHUD/ForgeHUD-resourcepack.zip");
        // Overwrites the data-folder copy with a single byte, so the next start has something to
        // replace.
        Files.write(copy, new byte[]{1});
        server.stop();
        // The new server loads only plugin.yml, and that enable alone must restore the copy from
        // the bundled zip.
        server = new StandInServer(new File("target/test-run/hud-pack"));
        server.load("plugin.yml");
        assertArrayEquals(bytes, Files.readAllBytes(copy));
    }

    // ---- job 2: a player whose pack loaded gets the rendered HUD; declined drops to plain text

    @Test
    void loadedPackGetsTheRenderedHud() throws Exception {
        start("hud-render");
        // Builds all the state the HUD draws: two classes, a two-member party, p1's pack loaded, a
        // target in view, and two casts so that their cooldowns show.
        run("join p1 op", "join p2 op", "p1 /class nightblade", "p2 /class warbringer",
                "p1 /fparty create", "p1 /fparty invite p2", "p2 /fparty accept", "p1 pack loaded", "tick 10",
                "spawn zombie", "p1 look zombie", "p1 /class cast backstab", "p1 /class cast evasion", "tick 2");
        List<String> hud = actionBar("p1");
        // health orb (20 hp), skill bar with level 1, energy orb, the seven skills with keys 2-8
        // (slot 0 held), cooldown veils on the two casts, one pip on of five, two party rows
        for (String name : List.of("orb_back", "fill_24", "orb_glass", "orb_ring_health", "d_orb_50", "d_orb_48", "sb_panel", "d_lvl_49",
                "orb_ring_resource", "icon_shadowstep", "icon_backstab", "icon_fan_of_knives", "icon_smoke_bomb",
                "icon_venom_blade", "icon_evasion", "icon_death_mark", "sb_ult", "cd_8", "d_cd_51", "d_cd_49", "d_cd_53",
                "mode_off", "pip_on_44", "party_frame_1", "party_frame_0", "party_hp_1_30", "party_hp_0_30"))
            assertTrue(hud.contains(name), name + " in " + hud);
        // Key digits are checked by number: key 2 must show d_key_50, up to key 8, which must show
        // d_key_56.
        for (int key = 2; key <= 8; key++) assertTrue(hud.contains("d_key_" + (48 + key)), "key " + key);
        assertEquals(4, hud.stream().filter("sb_ready"::equals).count(), "5 ready slots less the ultimate at 50 energy");
        // Four unlit pips plus the single pip_on_44 checked above make the five pips.
        assertEquals(4, hud.stream().filter(n -> n.startsWith("pip_off_")).count());
        // The footer is plain text, so it is looked for in the raw line, not among the glyph
        // names.
        assertTrue(lines(run("p1 show"), "actionbar: ").get(0).contains("Evading"), "footer");

        // A declined status switches p1 to plain text within the four ticks that follow.
        run("p1 pack declined", "tick 4");
        String plain = lines(run("p1 show"), "actionbar: ").get(0);
        assertTrue(plain.startsWith("⚡ "), plain);
        // No character of the plain line is in NAMES, so no glyph is drawn at all.
        assertTrue(glyphs(plain).isEmpty(), plain);
    }

    // ---- job 3: boss bars made by another plugin through ForgeCore.boss

    @Test
    void bossDisplaysShowAsBarsAndGoOnRemove() throws Exception {
        start("hud-boss");
        // p2 never reports a loaded pack, so p2 gets the vanilla boss bar while p1 gets the drawn
        // widget.
        run("join p1 op", "join p2", "p1 pack loaded");
        // The path another plugin takes: a BossDisplay from ForgeCore.boss gets its public fields
        // set directly, then viewers, and the following "tick 2" lets the HUD pick the changes up.
        BossDisplay boss = ForgeCore.get().boss("emberhorn");
        boss.name = "Emberhorn";
        boss.subtitle = "Sentinel";
        boss.health = 300;
        boss.max = 400;
        boss.castName = "Flame Wave";
        boss.cast = 0.5;
        boss.viewers(Bukkit.getOnlinePlayers());
        run("tick 2");
        // The vanilla title joins name and subtitle with " - " and appends the cast name; 300 of
        // 400 gives 75.0%, and the bar is RED.
        assertEquals(List.of("Emberhorn - Sentinel  Flame Wave 75.0% RED"), lines(run("p2 show"), "bossbar: "));
        List<String> widget = lines(run("p1 show"), "bossbar: ");
        // p1's widget takes two boss-bar lines, and only the first carries the glyphs.
        assertEquals(2, widget.size(), widget.toString());
        List<String> drawn = glyphs(widget.get(0));
        // boss_fill_81 is the health fill: 300 of 400 is 75% of the 108 steps a full bar draws in
        // the trail test.
        for (String name : List.of("boss_frame_l", "boss_frame_r", "boss_fill_81", "boss_poise_27", "d_boss_55", "d_boss_53", "d_boss_37"))
            assertTrue(drawn.contains(name), name + " in " + drawn);
        assertTrue(widget.get(0).contains("Emberhorn  Sentinel"), widget.get(0));

        // After remove and a refresh, neither the widget nor the vanilla bar remains.
        boss.remove();
        run("tick 2");
        assertTrue(lines(run("p1 show"), "bossbar: ").isEmpty());
        assertTrue(lines(run("p2 show"), "bossbar: ").isEmpty());
    }

    // ---- the rules the jobs rest on

    @Test
    void packOfferAndStatusRules() throws Exception {
        // local-file points at a zip that does not exist, so the plugin logs that the pack is
        // unavailable and offers nothing. merged-pack-id names a pack in upper case.
        start("hud-nopack", "local-file: ''", "local-file: 'missing.zip'", "merged-pack-id: ''",
                "merged-pack-id: '00000000-0000-0000-0000-0000000000AB'");
        assertTrue(server.log.stream().anyMatch(l -> l.contains("Resource pack unavailable")));
        run("join p1", "p1 /class nightblade", "tick 4");
        String show = run("p1 show");
        assertTrue(lines(show, "pack offered: ").isEmpty(), show);
        assertTrue(actionBar("p1").isEmpty(), "plain text before any pack loads");
        // A loaded status counts only when its id matches merged-pack-id, and this one differs.
        run("p1 pack loaded 00000000-0000-0000-0000-0000000000cd", "tick 4");
        assertTrue(actionBar("p1").isEmpty(), "another pack's status is ignored");
        // The same id in lower case is accepted.
        run("p1 pack loaded 00000000-0000-0000-0000-0000000000ab", "tick 4");
        assertTrue(actionBar("p1").contains("orb_back"), "the merged pack counts, case aside");
        server.stop();

        Path zip = Files.createDirectories(Path.of("target/test-run")).resolve("hud-url.zip");
        Files.write(zip, new byte[]{1, 2, 3});
        // With url set, the offer points there and carries the hash of the local three-byte file;
        // force: true adds the trailing "forced".
        start("hud-url", "local-file: ''", "local-file: '" + zip.toAbsolutePath() + "'",
                "url: ''", "url: 'http://127.0.0.1:1/mine.zip'", "force: false", "force: true");
        List<String> offered = lines(run("join p1", "p1 show"), "pack offered: ");
        assertTrue(offered.get(0).endsWith(" http://127.0.0.1:1/mine.zip sha1=7037807198c22a7d2b0807371d763779a84fdfcf forced"), offered.toString());
        server.stop();

        // With assume-loaded on, nothing is offered, and a later decline does not drop the
        // rendered HUD.
        start("hud-assume", "assume-loaded: false", "assume-loaded: true");
        run("join p1", "p1 /class nightblade", "tick 2");
        assertTrue(lines(run("p1 show"), "pack offered: ").isEmpty(), "assume-loaded offers nothing");
        run("p1 pack declined", "tick 4");
        assertTrue(actionBar("p1").contains("orb_back"), "assume-loaded keeps the rendered HUD");
    }

    @Test
    void bossBarsPutRaidFirstThenAtMostTwoMinis() throws Exception {
        start("hud-order");
        run("join p1", "join p2", "p1 pack loaded");
        // Three minis are made and shown to both players, but only Mini0 and Mini1 appear, because
        // at most two are drawn.
        BossDisplay[] minis = new BossDisplay[3];
        for (int i = 0; i < 3; i++) {
            minis[i] = ForgeCore.get().boss("mini" + i);
            minis[i].style = BossDisplay.Style.MINI;
            minis[i].name = "Mini" + i;
            minis[i].viewers(Bukkit.getOnlinePlayers());
        }
        // Mini0 gets a colour, crest, glow, half health, two markers and a half-done cast, so each
        // optional glyph can be checked.
        minis[0].color = Color.fromRGB(40, 200, 60);
        minis[0].crest = "crown";
        minis[0].glow = Color.WHITE;
        minis[0].health = 0.5;
        minis[0].markers = new double[]{0.25, 0.75};
        minis[0].castName = "Roar";
        minis[0].cast = 0.5;
        // Mini1 is shielded and given a crest name that is not drawn as such; its line shows
        // mini_crest_skull in its place.
        minis[1].shielded = true;
        minis[1].crest = "nothing";
        // alert gives Mini1 a cast line, which p2's vanilla bar shows as "Enrage".
        minis[1].alert("Enrage", 10, ForgeCore.get().now());
        BossDisplay raid = ForgeCore.get().boss("raid");
        raid.name = "Raid";
        // Only p1 views the raid, so p2's lines hold the minis alone.
        raid.viewers(List.of(Bukkit.getPlayer("p1")));
        run("tick 2");
        List<String> p1 = lines(run("p1 show"), "bossbar: ");
        // Indexes 0 to 2 are the raid widget, its second bar and the gap bar; Mini0 starts at 3
        // with its second bar at 4, and Mini1 starts at 5.
        assertEquals(7, p1.size(), p1.toString());
        assertTrue(p1.get(0).contains("Raid") && glyphs(p1.get(0)).contains("boss_frame_l"), p1.get(0));
        assertEquals(List.of(" 0.0% PINK", " 0.0% PINK", " 0.0% PINK"), List.of(p1.get(1), p1.get(2), p1.get(4)), "second bar, gap, second bar");
        assertTrue(p1.get(3).contains("Mini0") && p1.get(5).contains("Mini1"), p1.toString());
        List<String> mini = glyphs(p1.get(3));
        for (String name : List.of("mini_glow_l", "mini_glow_r", "mini_frame_l", "mini_frame_r", "mini_crest_crown",
                "mini_fill_38", "mini_marker", "mini_cast_25", "d_mini_53", "d_mini_48", "d_mini_37"))
            assertTrue(mini.contains(name), name + " in " + mini);
        assertTrue(glyphs(p1.get(5)).containsAll(List.of("mini_crest_skull", "mini_shield")), p1.get(5));
        assertEquals(List.of("Mini0  Roar 50.0% GREEN", "Mini1  Enrage 100.0% BLUE"), lines(run("p2 show"), "bossbar: "),
                "the vanilla player sees no raid it doesn't view");

        minis[0].remove();
        raid.remove();
        run("tick 2");
        p1 = lines(run("p1 show"), "bossbar: ");
        // Without a raid there is no gap bar, and the two remaining minis take two lines each.
        assertEquals(4, p1.size(), "no gap bar without a raid: " + p1);
        assertTrue(p1.get(0).contains("Mini1") && p1.get(2).contains("Mini2"), p1.toString());
    }

    @Test
    void trailHoldsTwelveTicksThenDrainsAndFollowsHeals() throws Exception {
        start("hud-trail");
        run("join p1", "p1 pack loaded");
        BossDisplay boss = ForgeCore.get().boss("trail");
        // A full 1000 draws boss_fill_108, so half of it later draws boss_fill_54.
        boss.max = boss.health = 1000;
        boss.viewers(Bukkit.getOnlinePlayers());
        // The first refresh records the full bar before the hit.
        run("tick 2");
        boss.health = 500;
        // Setting lastHit to now starts the trail's twelve-tick hold.
        boss.lastHit = ForgeCore.get().now();
        run("tick 12");
        // During the hold the trail still shows full health behind the new 54-step fill.
        assertEquals(List.of("boss_fill_108", "boss_fill_54"), fills());
        run("tick 2");
        assertEquals(List.of("boss_fill_99", "boss_fill_54"), fills(), "1000 - max(6, 45) x 2 = 910");
        run("tick 60");
        // Sixty more ticks drain the trail completely, leaving only the health fill.
        assertEquals(List.of("boss_fill_54"), fills());
        boss.health = 900;
        // Healing to 900 lifts the trail along with it before the next hit.
        run("tick 2");
        boss.health = 600;
        boss.lastHit = ForgeCore.get().now();
        run("tick 2");
        // 600 of 1000 is 64.8 of 108 steps, drawn as boss_fill_65, while the trail stays near
        // where the heal had taken the bar.
        assertEquals(List.of("boss_fill_98", "boss_fill_65"), fills(), "the trail rose with the heal");
    }

    /** The boss fill glyphs of p1's widget. */
    List<String> fills() {
        // Reads only the first bossbar line, the widget line that carries the glyphs.
        return glyphs(lines(run("p1 show"), "bossbar: ").get(0)).stream().filter(n -> n.startsWith("boss_fill_")).toList();
    }

    // job 4: notify and toast messages in the HUD footer (plain text without a class or pack)
    @Test
    void footerFallsBackAsNotesAndToastsExpire() throws Exception {
        start("hud-notes");
        // p1 has neither class nor pack while p2 has both, so the two players show the two footer
        // paths.
        run("join p1", "join p2", "p2 /class nightblade", "p2 pack loaded", "tick 2");
        // Of p1's two notes the later one is shown, and the § colour code is gone from the shown
        // text.
        ForgeCore.get().notify(Bukkit.getPlayer("p1"), "§bFirst", 20);
        ForgeCore.get().notify(Bukkit.getPlayer("p1"), "§bSecond", 20);
        // p2's note lasts 6 ticks: still there after 4, gone after 8.
        ForgeCore.get().notify(Bukkit.getPlayer("p2"), "§bNote", 6);
        run("tick 4");
        assertEquals("Second", lines(run("p1 show"), "actionbar: ").get(0), "plain text for a player without class or pack");
        assertEquals("Note", footer("p2"));
        run("tick 4");
        // Once the note ends, the footer shows the pending talent-point toast; 80 ticks later
        // nothing is left.
        assertTrue(footer("p2").contains("3 talent points"), "the toast once the note expires");
        run("tick 80");
        assertEquals("", footer("p2"));
    }

    /** The plain text after the last glyph of the rendered action bar, without shift characters. */
    String footer(String player) {
        String bar = lines(run(player + " show"), "actionbar: ").get(0);
        // last stays -1 when no glyph is found, so the whole line is returned.
        int last = -1;
        for (int i = 0; i < bar.length(); i++) if (NAMES.containsKey(bar.charAt(i))) last = i;
        return bar.substring(last + 1).replaceAll("[\uF800-\uF81F]", "");
    }
}
