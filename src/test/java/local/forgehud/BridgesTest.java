/*
 * Runs a console-driven server with the plugins listed after --with and checks four bridges. The
 * first routes /class and /talents to ForgeClasses while it is present and enabled. The second
 * renders a ForgeClasses player's HUD line, party rows and vitals. The third passes skill and
 * melee hits to the Emberhorn boss, and the fourth streams vitals over forgehud:vitals after a
 * hello. Each test builds a fresh Console, feeds it command strings through run and asserts on the
 * text returned. The two helpers count matches in that text and in the server log.
 */
package local.forgehud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import org.junit.jupiter.api.Test;

/** Issue 10: the ForgeClasses bridge, the Emberhorn hook and the vitals channel, through the stand-in plugins. */
class BridgesTest {
    /**
     * Splitting with limit -1 keeps trailing empty pieces, so the piece count is always one more
     * than the number of matches: "a|b|" split on "|" gives three pieces, so two matches.
     * Pattern.quote keeps the braces and quotes in the JSON fragments from being read as regex
     * syntax.
     */
    static int count(String text, String part) { return text.split(java.util.regex.Pattern.quote(part), -1).length - 1; }
    /**
     * Counts log lines, not matches, so a line that names the text twice still counts once.
     */
    static long logged(Console c, String part) { return c.server.log.stream().filter(l -> l.contains(part)).count(); }

    // Job 1: /class, /talents and their completion go to forgeclasses:forgeclass; classstatus names the provider.
    @Test
    void forgeClassesAnswersClassCommands() {
        Console c = new Console("bridges-route", "--with", "forgeclasses,classes");
        String out = c.run("join p1 op", "p1 /hud classstatus", "p1 tab /class py", "p1 /class select pyromancer",
                "p1 /class pick 2 meteor", "p1 /talents", "p1 show");
        assertTrue(out.contains("Class provider=ForgeClasses legacy"), out);
        // The newlines on both sides require pyromancer to be a whole output line, as a completion
        // entry is, and not part of longer text.
        assertTrue(out.contains("\npyromancer\n"), "completion comes from forgeclass: " + out);
        assertTrue(out.contains("chat: You are now a Pyromancer (level 1)."), out);
        assertTrue(out.contains("chat: Meteor set on slot 2."), out);
        assertTrue(out.contains("inventory: Pyromancer Tree"), "/talents opens the ForgeClasses tree: " + out);
    }

    // Job 1, other half: without the plugin, or with integrations.forgeclasses.enabled off, ForgeHUD's classes answer.
    @Test
    void absentOrSwitchedOffRoutesToOwnClasses() throws Exception {
        Console absent = new Console("bridges-absent", "--with", "classes");
        String out = absent.run("join p1 op", "p1 /hud classstatus", "p1 tab /class ni", "p1 /class nightblade", "p1 show");
        assertTrue(out.contains("Class provider=ForgeHUD native"), out);
        assertTrue(out.contains("\nnightblade\n") && out.contains("chat: Nightblade — Strike from the shadows."), out);

        Console off = new Console("bridges-off", "--with", "forgeclasses,classes");
        String config = Files.readString(off.data("config.yml").toPath());
        // The replace needs the exact YAML text with four-space indentation. If the config words
        // it differently, nothing changes and the failure shows up in later assertions.
        Files.writeString(off.data("config.yml").toPath(), config.replace("forgeclasses:\n    enabled: true", "forgeclasses:\n    enabled: false"));
        // /hud reload comes first so the edited file is read before p1 joins and asks for
        // classstatus.
        out = off.run("/hud reload", "join p1 op", "p1 /hud classstatus", "p1 /class select pyromancer", "p1 /class nightblade", "p1 /talents", "p1 show");
        assertTrue(out.contains("Class provider=ForgeHUD native"), out);
        assertFalse(out.contains("Pyromancer"), out);
        assertTrue(out.contains("chat: Nightblade — Strike from the shadows."), out);
        assertFalse(out.contains("inventory: Pyromancer Tree"), out);
    }

    // Job 2: a ForgeClasses player with no ForgeHUD class: rendered HUD line, party rows, party JSON and vitals.
    @Test
    void forgeClassesPlayerSeesItsView() {
        Console c = new Console("bridges-view", "--with", "forgeclasses");
        String out = c.run("join p1 op", "join p2 op", "p1 /forgeclass select pyromancer", "p1 /forgeclass pick 2 meteor",
                "p1 key 2", "p1 /forgeclass cast", "p1 pack loaded", "p1 /fparty create", "p1 /fparty invite p2", "p2 /fparty accept",
                "p1 send forgehud:vitals_hello hex:01", "p2 send forgehud:party_hello hex:01", "tick 10", "p1 show");
        assertTrue(out.contains("Pyromancer Lv.1 | Mana 50/100 | XP 40/100 | Meteor 19.5s"), "rendered HUD footer: " + out);
        // The vitals JSON gives xp as a fraction of the level: the 40 of 100 in the HUD line
        // becomes 0.4.
        assertTrue(out.contains("forgehud:vitals {\"name\":\"Pyromancer\",\"level\":1,") && out.contains("\"resourceName\":\"Mana\",\"resource\":50.0,\"maxResource\":100.0")
                && out.contains("\"xp\":0.4}"), "vitals from the view: " + out);
        out = c.run("p2 /fparty list", "p2 show");
        // p2 reads this row, so the party listing takes p1's class and level from the ForgeClasses
        // view although p1 never chose a ForgeHUD class.
        assertTrue(out.contains("chat: Party » * p1 Pyromancer 1"), "party row: " + out);
        assertTrue(out.contains("\"class\":\"Pyromancer\",\"level\":1") && out.contains("\"resource\":50.0,\"maxResource\":100.0"), "party JSON: " + out);
    }

    // Job 2, error path: a provider that throws is logged once per run of failures; ForgeHUD's own classes take over meanwhile.
    @Test
    void throwingProviderIsLoggedOnceAndForgeHudCarriesOn() {
        Console c = new Console("bridges-fault", "--with", "forgeclasses,classes");
        // tick 5 lets the provider answer normally first; the 30 failing ticks that follow must
        // add only one log line.
        c.run("join p1 op", "p1 /forgeclass select ranger", "tick 5", "/forgeclass fault on", "tick 30");
        assertEquals(1, logged(c, "ForgeClasses HUD unavailable"));
        String out = c.run("p1 /hud classstatus", "p1 /class nightblade", "p1 show");
        assertTrue(out.contains("Class provider=ForgeHUD native") && out.contains("chat: Nightblade — Strike from the shadows."), out);
        out = c.run("/forgeclass fault off", "tick 5", "p1 /hud classstatus", "p1 show");
        assertTrue(out.contains("Class provider=ForgeClasses legacy") && out.contains("name=Ranger"), "recovers: " + out);
        c.run("/forgeclass fault on", "tick 10");
        // The second line shows that the once-per-run rule resets after a success, so a new run of
        // failures is logged again.
        assertEquals(2, logged(c, "ForgeClasses HUD unavailable"));
    }

    // Job 3: a class skill aimed at the hitbox and melee on it strike through abilityHit.
    @Test
    void emberhornTakesSkillAndMeleeHits() {
        Console c = new Console("bridges-emberhorn", "--with", "classes,emberhorn");
        String out = c.run("join p1 op", "p1 /class nightblade", "/emberhorn spawn", "tick 2", "p1 show");
        assertTrue(out.contains("bossbar: Emberhorn Sentinel 100.0%"), out);
        out = c.run("p1 look Emberhorn", "p1 /class cast shadowstep", "tick 2", "p1 show");
        // Shadowstep deals 6 to a 300-health hitbox: 6 / 300 = 2%, so the bar falls from 100% to
        // 98.0%.
        assertTrue(out.contains("bossbar: Emberhorn Sentinel 98.0%"), "shadowstep 6 of 300: " + out);
        out = c.run("p1 attack Emberhorn", "tick 2", "p1 show");
        // The melee adds 4: (6 + 4) / 300 = 3.33% lost, so the bar is at 96.67%, shown to one
        // place as 96.7%.
        assertTrue(out.contains("bossbar: Emberhorn Sentinel 96.7%"), "specialMelee 4 of 300: " + out);
    }

    // Job 3, other half: with the plugin absent a skill or melee hit on a hitbox deals nothing.
    @Test
    void emberhornAbsentHitDealsNothing() {
        Console c = new Console("bridges-noboss", "--with", "classes");
        String out = c.run("join p1 op", "p1 /class nightblade", "spawn zombie Emberhorn", "tag Emberhorn emberhorn_hitbox",
                "p1 look Emberhorn", "p1 /class cast shadowstep", "p1 attack Emberhorn", "p1 /class stats", "p1 show");
        // The zombie is spawned and tagged by hand, so the cast still finds a target and counts,
        // but with no Emberhorn plugin nothing deals the damage.
        assertTrue(out.contains("casts=1 hits=0 dealt=0"), "the cast found the hitbox, neither it nor the melee hook dealt: " + out);
    }

    // Job 4: after a hello the hero's vitals come every 5 ticks; hex:00 unregisters and sends null.
    @Test
    void vitalsChannelStreamsHeroAndStopsOnGoodbye() {
        Console c = new Console("bridges-vitals", "--with", "classes");
        String out = c.run("join p1 op", "p1 /class nightblade", "p1 send forgehud:vitals_hello hex:01", "tick 10", "p1 show");
        // Ten ticks at one message every 5 ticks give two vitals messages.
        assertEquals(2, count(out, "message: forgehud:vitals {\"name\":\"Nightblade\",\"level\":1,"), out);
        assertTrue(out.contains("\"resourceName\":\"Energy\",\"resource\":100.0,\"maxResource\":100.0"), out);
        out = c.run("p1 send forgehud:vitals_hello hex:00", "tick 20", "p1 show");
        // Only this run's output is counted, and its single vitals line is the null sent on
        // goodbye; the 20 ticks after it add nothing.
        assertEquals(1, count(out, "forgehud:vitals"), out);
        assertTrue(out.contains("message: forgehud:vitals null"), out);
    }

    // Job 4, rules: a repeated hello keeps the stream, a lapsed one stops it; vanilla stats without a class; null while the HUD is off.
    @Test
    void vitalsHelloLapses() {
        Console c = new Console("bridges-lapse", "--with", "classes");
        String out = c.run("join p1 op", "p1 send forgehud:vitals_hello hex:01", "tick 90", "p1 send forgehud:vitals_hello hex:01", "tick 90", "p1 show");
        // The second hello at tick 90 renews the stream before the 100-tick lapse, so it runs all
        // 180 ticks: 180 / 5 = 36. A player with no class is sent its own name, level 0 and food
        // as the resource.
        assertEquals(36, count(out, "message: forgehud:vitals {\"name\":\"p1\",\"level\":0,"), out);
        assertTrue(out.contains("\"resourceName\":\"Food\",\"resource\":20.0,\"maxResource\":20.0"), out);
        out = c.run("tick 20", "p1 show");
        // The last hello came at tick 90 and 180 ticks have passed. In the next 20, sends fall 95
        // and 100 ticks after that hello and then stop, giving 2.
        assertEquals(2, count(out, "forgehud:vitals"), "sent up to 100 ticks after the last hello: " + out);
        out = c.run("tick 20", "p1 show");
        assertFalse(out.contains("forgehud:vitals"), out);
        // A fresh hello followed by /hud, which hides the HUD, yields a null vitals message
        // instead of the hero's data.
        out = c.run("p1 send forgehud:vitals_hello hex:01", "p1 /hud", "tick 5", "p1 show");
        assertTrue(out.contains("message: forgehud:vitals null"), out);
    }
}
