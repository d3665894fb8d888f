/*
 * Drives the client-side screens and the 3D armor renderer through Console commands, then checks
 * what they print, save and send. Each test gets a server with the classes plugin from client(),
 * acts as p1 with keys, buttons, drags and scrolls, and reads back the screen, the HUD frame, the
 * saved forgehud-controls.json or the armor parts. A Console keeps its state between run calls, so
 * a button or key acts on whatever screen the previous call left open. The order of steps inside
 * each test therefore matters. saved() rereads the file from disk on each call, so every assert
 * sees the latest write.
 */
package local.forgehud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;

/** Issue 12: the client mod's screens and the 3D armor renderer, through the stand-in client (`join NAME client`). */
class ScreensTest {
    /** A server with the class plugin and p1 playing a nightblade with the client mod. */
    static Console client(String name) {
        Console c = new Console("screens-" + name, "--with", "classes");
        c.run("join p1 op client", "p1 /class nightblade", "tick 3");
        return c;
    }

    /** p1's saved forgehud-controls.json. */
    static JsonObject saved(Console c) throws Exception {
        // Reads the file again on each call and throws if nothing has been saved yet. Tests that
        // expect no save check File.exists instead of calling this.
        return JsonParser.parseString(Files.readString(new File(c.dir, "clients/p1/config/forgehud-controls.json").toPath())).getAsJsonObject();
    }

    /**
     * Returns the output of both commands together, so a caller can spot a screen change caused by
     * either the press or the release.
     */
    static String key(Console c, String key) { return c.run("p1 press " + key, "p1 release " + key); }

    /**
     * Splitting with limit -1 keeps trailing empty pieces, so a match at the very end still
     * counts: "ab ab" split on "ab" gives three pieces, so the count is 2. The part is quoted, so
     * regex characters in it match literally.
     */
    static int count(String text, String part) { return text.split(Pattern.quote(part), -1).length - 1; }

    /** The y of a text in p1's last frame. */
    static int y(String hud, String text) {
        // Matches frame text such as "BACKSTAB" at 120,69 and captures the second number, here 69.
        // Either coordinate may be negative, and only the first match is used.
        Matcher m = Pattern.compile(Pattern.quote("\"" + text + "\"") + " at -?\\d+,(-?\\d+)").matcher(hud);
        assertTrue(m.find(), text + " in " + hud);
        return Integer.parseInt(m.group(1));
    }

    @Test
    void controlsScreenBindsAKeyAndLinksTheOtherScreens() throws Exception {
        Console c = client("controls");
        // F8 opens the controls screen from no screen at all.
        assertTrue(key(c, "F8").contains("screen now ControlsScreen"));
        // Clicking a slot button starts a key capture, so the next key pressed becomes that slot's
        // binding.
        c.run("p1 button Skill slot 1");
        key(c, "Q");
        assertTrue(c.run("p1 screen").contains("[Skill slot 1: Q]"));
        // The capture saves at once, storing 81, the code the file holds for Q, as the first entry
        // of the skills array.
        assertEquals(81, saved(c).getAsJsonArray("skills").get(0).getAsInt());
        assertTrue(c.run("p1 button Dungeon tracker", "p1 screen").contains("[Dungeon tracker: Off]"));
        // The tracker toggle is written to the file immediately, without waiting for Done.
        assertFalse(saved(c).get("dungeonHud").getAsBoolean());
        assertTrue(c.run("p1 button HUD size").contains("screen now PartyLayoutScreen"));
        // Escape leaves the layout screen entirely, not back to controls, so F8 is needed to reach
        // the controls screen again.
        key(c, "ESCAPE");
        key(c, "F8");
        assertTrue(c.run("p1 button Equipment visuals").contains("screen now EquipmentSettingsScreen"));
        // Back returns to the controls screen; only Done closes it.
        assertTrue(c.run("p1 button Back").contains("screen now ControlsScreen"));
        assertTrue(c.run("p1 button Done").contains("screen now none"));
        // the new binding casts: Alt+Q sends slot 1
        String cast = c.run("p1 press LEFT_ALT", "p1 press Q", "p1 release Q", "p1 release LEFT_ALT");
        assertTrue(cast.contains("p1's client sent forgehud:cast hex:0101"), cast);
        key(c, "F8");
        // Reset defaults restores both the binding and the tracker and rewrites the saved file.
        c.run("p1 button Reset defaults");
        assertTrue(c.run("p1 screen").contains("[Skill slot 1: 1]") && saved(c).get("dungeonHud").getAsBoolean());
        assertEquals(2, saved(c).get("layoutVersion").getAsInt(), "a later layout change survives the next start");
        // Party menu closes the client screen and hands off to the server, whose menu shows only
        // after the next tick.
        assertTrue(c.run("p1 button Party menu").contains("screen now none"));
        assertTrue(c.run("tick", "p1 show").contains("inventory: Party • Your fellowship"), "the server ran /fparty");
    }

    @Test
    void aKeyInUseIsRefusedAndEscapeCancelsTheCapture() throws Exception {
        Console c = client("binding");
        key(c, "F8");
        c.run("p1 button Skill slot 1");
        // Key 2 is refused: the test expects the toast, an unchanged label and no file written.
        key(c, "2");
        assertTrue(c.run("tick", "p1 hud").contains("Key already used or unsupported"));
        assertTrue(c.run("p1 screen").contains("[Skill slot 1: 1]"));
        assertFalse(new File(c.dir, "clients/p1/config/forgehud-controls.json").exists(), "nothing saved");
        // the capture stays for another try, which Escape cancels; the screen stays open
        assertFalse(key(c, "ESCAPE").contains("screen now"));
        assertTrue(c.run("tick", "p1 hud").contains("Binding unchanged."));
        // After Escape the capture is gone, so Q changes no binding.
        key(c, "Q");
        assertTrue(c.run("p1 screen").contains("[Skill slot 1: 1]"), "no capture after Escape");
        // With no capture pending, Escape closes the screen.
        assertTrue(key(c, "ESCAPE").contains("screen now none"));
        // the refused key was reverted: Alt+1 still casts slot 1
        assertTrue(c.run("p1 press LEFT_ALT", "p1 press 1").contains("p1's client sent forgehud:cast hex:0101"));
    }

    @Test
    void layoutScreenTabsSizeStyleAnchorAndDrag() throws Exception {
        Console c = client("layout");
        key(c, "F8");
        // The tick lets the layout screen draw its panel previews before the frame is read.
        c.run("p1 button HUD size", "tick");
        String hud = c.run("p1 hud");
        // The third preview, the player HUD, is matched only by scale 0.85 and a y from 220 to
        // 259, with any label.
        assertTrue(hud.contains("\"FELLOWSHIP\" at 14,164 scale 0.80") && hud.contains("\"Dungeon tracker\" at 325,47 scale 0.85")
                && Pattern.compile("\" at \\d+,2[2-5]\\d scale 0\\.85").matcher(hud).find(), "previews of the three panels: " + hud);
        // Dragging from 20,170 to 200,60 moves the party panel by 180,-110, from 14,164 to 194,54.
        assertTrue(c.run("p1 drag 20 170 200 60", "tick", "p1 hud").contains("\"FELLOWSHIP\" at 194,54 scale 0.80"));
        File file = new File(c.dir, "clients/p1/config/forgehud-controls.json");
        // During a drag the move is only previewed, and nothing is written until the mouse is
        // released.
        assertFalse(file.exists(), "saved on release");
        c.run("p1 release 200 60");
        // The saved partyX is 192 while the panel draws at 194, so the stored value and the drawn
        // x differ here.
        assertEquals(192, saved(c).get("partyX").getAsInt());
        // Anchor moves the party panel to top right, saved as 2, and the next frame shows the
        // panel at the same spot.
        assertTrue(c.run("p1 button Anchor", "p1 screen").contains("[Anchor: top right]"));
        assertEquals(2, saved(c).get("partyAnchor").getAsInt());
        assertTrue(c.run("tick", "p1 hud").contains("\"FELLOWSHIP\" at 194,54 scale 0.80"), "the panel stays in place");
        // Size + raises the party scale from 80% to 85%; after Style, partyCompact reads false.
        assertTrue(c.run("p1 button Size +", "p1 button Style", "p1 screen").contains("[Size: 85%]"));
        assertEquals(0.85f, saved(c).get("partyScale").getAsFloat(), 1e-4);
        assertFalse(saved(c).get("partyCompact").getAsBoolean());
        // Selecting the Dungeon tab retargets Size − to that panel, taking it from 85% to 80%.
        String dungeon = c.run("p1 button Dungeon", "p1 button Size \u2212", "p1 screen");
        assertTrue(dungeon.contains("[• Dungeon]") && dungeon.contains("[Size: 80%]"), dungeon);
        String player = c.run("p1 button Player", "p1 button Style", "p1 screen");
        // On the Player tab with the Classic orbs style, the Size − button is drawn inactive.
        assertTrue(player.contains("[Style: Classic orbs]") && player.contains("[Size \u2212] at 95,188 size 75x18 inactive"), player);
        // Reset HUD restores the party position and anchor, the self HUD and the dungeon scale,
        // and saves them.
        c.run("p1 button Reset HUD");
        JsonObject reset = saved(c);
        assertTrue(reset.get("partyX").getAsInt() == 12 && reset.get("partyAnchor").getAsInt() == 1 && reset.get("selfHud").getAsBoolean()
                && reset.get("dungeonScale").getAsFloat() == .85f, reset.toString());
        assertTrue(c.run("p1 button Done").contains("screen now none"));
    }

    @Test
    void layoutDragKeepsAMarginAndThePanelAreaGrabsNothing() throws Exception {
        Console c = client("layout-rules");
        key(c, "F8");
        c.run("p1 button HUD size");
        // a press on the control panel (over no button) moves no HUD panel
        assertTrue(c.run("p1 drag 97 260 300 20").contains("press 97,260: not taken"));
        c.run("p1 release 300 20");
        // Because the press was not taken, its release saves nothing.
        assertFalse(new File(c.dir, "clients/p1/config/forgehud-controls.json").exists());
        // The drop point lies off screen. The dungeon panel is clamped back into view and its
        // anchor is saved as 2.
        c.run("p1 drag 330 50 -200 -200", "p1 release -200 -200");
        assertEquals(2, saved(c).get("dungeonAnchor").getAsInt());
        assertTrue(c.run("tick", "p1 hud").contains("\"Dungeon tracker\" at 12,13 scale 0.85"), "clamped 4 px from the corner");
        assertTrue(c.run("p1 screen").contains("[• Dungeon]"), "the dragged panel is selected");
    }

    @Test
    void equipmentScreenTogglesArmorAndSendsParticleCommands() throws Exception {
        Console c = client("equipment");
        key(c, "F8");
        c.run("p1 button Equipment visuals");
        // The armor toggle saves detailedArmor as false at once.
        assertTrue(c.run("p1 button Detailed 3D armor", "p1 screen").contains("[Detailed 3D armor: OFF]"));
        assertFalse(saved(c).get("detailedArmor").getAsBoolean());
        c.run("p1 show");
        // Each particle button runs a server command, and the reply comes back as chat.
        assertTrue(c.run("p1 button Equipment particles OFF", "p1 show").contains("chat: Equipment particles: OFF"));
        assertTrue(c.run("p1 button Equipment particles ON", "p1 show").contains("chat: Equipment particles: ON"));
        assertTrue(c.run("p1 button Back").contains("screen now ControlsScreen"));
    }

    @Test
    void treeScreenBuysPagesRefundsPansAndZooms() {
        Console c = client("tree");
        // With the client mod, /talents opens the client TreeScreen from the server's
        // forgehud:tree message instead of a chest menu. Two ticks let that message arrive.
        assertTrue(c.run("p1 /talents", "tick 2", "p1 screen").contains("TreeScreen \"Ascension\""), "opened from forgehud:tree");
        // This drag pans the tree by 20,-10, so the tile coordinates clicked below include that
        // offset.
        c.run("p1 drag 300 200 320 190", "p1 release 320 190");
        // Vitality's tile, moved by the pan, is buyable
        assertTrue(c.run("p1 click 249 72").contains("sent forgehud:tree_action {\"action\":\"buy\",\"id\":\"vitality\"}"));
        String bought = c.run("tick 2", "p1 hud");
        // After the server's reply the screen updates in place: the rank label and point counts
        // change while the pan is kept.
        assertTrue(bought.contains("\"1/5\" at 240,79") && bought.contains("2 POINTS AVAILABLE    1 invested"), "updated in place, pan kept: " + bought);
        // Thrift is blocked: nothing is sent and the tooltip gives the reason
        assertFalse(c.run("p1 click 320 150").contains("sent"));
        assertTrue(c.run("tick", "p1 hud").contains("\"Requires 6 points invested\""));
        // The page button jumps the view so that Backstab's title sits at y 69.
        assertEquals(69, y(c.run("p1 button 2 Backstab", "tick", "p1 hud"), "BACKSTAB"), "the page button jumps");
        // One plain scroll notch moves the content 48 pixels down, from 69 to 117.
        assertEquals(69 + 48, y(c.run("p1 scroll 300 150 1", "tick", "p1 hud"), "BACKSTAB"), "a plain scroll moves");
        String before = c.run("p1 hud");
        // With Ctrl held, scrolling zooms instead of panning. The check compares the gap between
        // two titles before and after, because zoom scales distances.
        String zoomed = c.run("p1 press LEFT_CONTROL", "p1 scroll 300 150 2", "p1 release LEFT_CONTROL", "tick", "p1 hud");
        assertTrue(y(zoomed, "FAN OF KNIVES") - y(zoomed, "BACKSTAB") > y(before, "FAN OF KNIVES") - y(before, "BACKSTAB"), "Ctrl+scroll zooms in");
        // The first Refund all only sends a refund request, and the server's answer turns the
        // button into Confirm refund.
        assertTrue(c.run("p1 button Refund all").contains("{\"action\":\"refund\"}"));
        assertTrue(c.run("tick 2", "p1 screen").contains("[Confirm refund]"));
        // The confirm click refunds all three points.
        c.run("p1 button Confirm refund", "tick 2");
        assertTrue(c.run("p1 hud").contains("3 POINTS AVAILABLE    0 invested") && c.run("p1 screen").contains("[Refund all]"));
        assertTrue(c.run("p1 button Done").contains("screen now none"));
    }

    @Test
    void wornSetPiecesDraw3dArmorUnlessTheSettingIsOff() {
        Console c = client("armor");
        // Wearing all four pieces of a set and ticking once gives the renderer the full suit to
        // draw.
        c.run("p1 /armory give p1 duskwalker", "p1 wear HEAD", "p1 wear CHEST", "p1 wear LEGS", "p1 wear FEET", "tick");
        String parts = c.run("p1 armor");
        // Each part line starts with its cube count and offset; the first line is the helmet.
        assertTrue(parts.startsWith("part cubes=1 at=-0.281,-0.531,-0.281"), "the helmet cube on the head bone: " + parts);
        key(c, "F8");
        // With detailed armor off, every worn slot falls back to one vanilla armor line, in the
        // order shown.
        c.run("p1 button Equipment visuals", "p1 button Detailed 3D armor", "tick");
        assertEquals("vanilla field_6169 armor, glint=false\nvanilla field_6174 armor, glint=false\nvanilla field_6172 armor, glint=false\nvanilla field_6166 armor, glint=false\n", c.run("p1 armor"));
    }

    @Test
    void everySetShipsArmorJsonThatLoads() throws Exception {
        Console c = client("sets");
        int i = 0;
        // armory-assets.txt lists set names separated by whitespace, and each needs a matching
        // JSON under armor3d/armory.
        for (String set : new String(ScreensTest.class.getResourceAsStream("/armory-assets.txt").readAllBytes(), StandardCharsets.UTF_8).split("\\s+")) {
            int cubes = JsonParser.parseReader(new InputStreamReader(ScreensTest.class.getResourceAsStream("/assets/forgehud/armor3d/armory/" + set + ".json"), StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonArray("cubes").size();
            // Each set gets a fresh player (s0, s1, …), so armor from earlier sets does not affect
            // the count.
            String p = "s" + i++;
            c.run("join " + p + " op client", "/armory give " + p + " " + set, p + " wear HEAD", p + " wear CHEST", p + " wear LEGS", p + " wear FEET", "tick");
            String parts = c.run(p + " armor");
            // Every cube in the JSON must become one part line, and no slot may fall back to
            // vanilla.
            assertTrue(count(parts, "part cubes=1") == cubes && !parts.contains("vanilla"), set + ": " + parts);
        }
    }

    @Test
    void aMalformedJsonIsLoggedAndFallsBackToVanillaAfterAReload() throws Exception {
        Console c = client("malformed");
        c.run("p1 /armory give p1 grave_vigil", "p1 wear HEAD", "p1 wear CHEST", "tick");
        String parts = c.run("p1 armor");
        // Head and chest of grave_vigil draw six cubes, and exactly one of them carries the light
        // value the test checks.
        assertTrue(count(parts, "part cubes=1") == 6 && count(parts, "light=15728880") == 1, "the lantern is emissive: " + parts);
        // A file at this path in p1's client resources is read by the next reload in place of the
        // bundled asset.
        File pack = new File(c.dir, "clients/p1/resources/assets/forgehud/armor3d/armory/grave_vigil.json");
        pack.getParentFile().mkdirs();
        // The single cube has size 0 on one axis, which the loader rejects as invalid cube
        // dimensions.
        Files.writeString(pack.toPath(), "{\"format\":1,\"texture_size\":[64,64],\"texture\":\"forgehud:textures/armor3d/placeholder.png\",\"cubes\":[{\"slot\":\"head\",\"bone\":\"head\",\"origin\":[0,0,0],\"size\":[0,2,2],\"rotation\":[0,0,0],\"uv\":[0,0]}]}");
        // Without a reload, the cached suit is still drawn.
        assertEquals(parts, c.run("tick", "p1 armor"), "the loaded suit is cached until a reload");
        // Standard error is captured only around the reload and restored in finally, so a failing
        // run call cannot leave System.err redirected.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
        try { c.run("p1 reload", "tick"); } finally { System.setErr(err); }
        assertTrue(log.toString(StandardCharsets.UTF_8).contains("ForgeHUD armor asset rejected: forgehud:armory/grave_vigil: Invalid cube dimensions"), log.toString());
        // Once the asset is rejected, both worn slots fall back to vanilla lines.
        assertEquals("vanilla field_6169 armor, glint=false\nvanilla field_6174 armor, glint=false\n", c.run("p1 armor"));
        // a mended file loads again after the next reload
        pack.delete();
        // Deleting the override lets the bundled file load again. The reload's own message is
        // stripped before comparing.
        assertEquals(parts, c.run("p1 reload", "tick", "p1 armor").replace("resources reloaded\n", ""));
    }
}
