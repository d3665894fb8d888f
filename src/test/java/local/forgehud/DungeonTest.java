/*
 * Runs the test server with the dungeonforge and classes setups and checks how ForgeHUD works
 * alongside DungeonForge: party commands, ready checks, run snapshots on the forgehud:dungeon
 * channel, boss displays and completion XP. Most tests start from party, which joins two players
 * and forms a party with p1 leading; readying and entering a run are left to each test. Runs are
 * then driven with /fparty and /dfrun lines, and results are read through show. Tests that change
 * config.yml do so, then send /hud reload, before the lines whose behaviour depends on the change.
 */
package local.forgehud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.bukkit.Bukkit;
import org.bukkit.entity.LivingEntity;
import org.junit.jupiter.api.Test;

/** Issue 9: ForgeHUD with the stand-in DungeonForge plugin. */
class DungeonTest {
    /** Two players in a DungeonForge party, both ready, with the leader entering a run. */
    static Console party(String name, String... config) {
        Console c = new Console(name, "--with", "dungeonforge,classes");
        // Caller lines run before anyone joins, so settings can be changed first; with none given
        // nothing runs.
        c.run(config);
        c.run("join p1 op", "join p2", "p1 /class nightblade", "p2 /class warbringer", "tick 10",
                "p1 /fparty create", "p1 /fparty invite p2", "p2 /fparty accept");
        return c;
    }

    /** The live Ember Lord of the latest /dfrun boss. */
    static LivingEntity boss(Console c) {
        // orElseThrow fails the test when no fight is on, and isValid skips a boss killed in an
        // earlier fight.
        return (LivingEntity) c.server.getWorlds().get(0).getEntities().stream()
                .filter(e -> "§6Ember Lord".equals(e.getCustomName()) && e.isValid()).findFirst().orElseThrow();
    }

    static String level(Console c, String player) {
        String state = c.run(player + " /class stats", player + " show");
        // (?s) lets .* span lines, and the greedy leading .* keeps the digits after the last
        // "level="; without any match the whole output comes back unchanged.
        return state.replaceAll("(?s).*level=(\\d+).*", "$1");
    }

    @Test
    void partiesAreDungeonForgesAndJoinRunsDfjoin() {
        Console c = party("df-party");
        assertTrue(c.run("p1 /fparty list", "p1 show").contains("[DungeonForge] Party: p1, p2"), "the party is DungeonForge's");
        assertTrue(c.run("tick 10", "p1 show").contains("bossbar: p2"), "the party HUD shows DungeonForge's members");
        // p2 is not the leader, so p2's join is refused.
        assertTrue(c.run("p2 /fparty join", "p2 show").contains("Only the leader can enter"));
        c.run("p1 /fparty join");
        assertTrue(c.run("p2 show").contains("Entering Crypt of Embers"), "dfjoin ran for the whole party");
    }

    @Test
    void requireReadyBlocksJoinUntilEveryoneIsReadyAgain() throws IOException {
        Console c = new Console("df-require", "--with", "dungeonforge");
        var config = c.data("config.yml").toPath();
        // require-ready is switched on in the file and reloaded before the party forms.
        Files.writeString(config, Files.readString(config).replace("require-ready: false", "require-ready: true"));
        c.run("/hud reload");
        c.run("join p1 op", "join p2", "p1 /fparty create", "p1 /fparty invite p2", "p2 /fparty accept", "p1 /fparty ready", "p2 /fparty ready");
        // Leadership goes to p2 and back to p1; these changes clear the flags set just before.
        c.run("p1 /fparty promote p2", "p2 /fparty promote p1");
        assertTrue(c.run("p1 /fparty join", "p1 show").contains("Every member must use /fparty ready first."), "a party change clears ready flags");
        c.run("p1 /fparty ready", "p2 /fparty ready");
        assertTrue(c.run("p1 /fparty join", "p1 show").contains("Entering Crypt of Embers"));
    }

    @Test
    void dungeonChannelSendsSnapshotsAndFallbackText() throws Exception {
        Console c = party("df-channel");
        // The hex:01 hello marks p1 as a channel client, which gets null while no run is going.
        c.run("p1 send forgehud:dungeon_hello hex:01", "tick 10");
        assertTrue(c.run("p1 show").contains("message: forgehud:dungeon null"), "null outside a run");
        // After ticks pass in the run, /dfrun clear marks one room cleared, which the snapshot
        // below must report as 1 of 3.
        c.run("p1 /fparty ready", "p2 /fparty ready", "p1 /fparty join", "tick 110", "/dfrun clear");
        c.run("p1 show", "tick 10");
        String shown = c.run("p1 show");
        assertTrue(shown.contains("\"name\":\"Crypt of Embers\",\"state\":\"ACTIVE\",\"room\":\"Bone Crypt\""), shown);
        assertTrue(shown.contains("\"cleared\":1,\"rooms\":3,\"enemies\":1"), shown);
        assertTrue(c.run("p2 show").contains("| Crypt of Embers | 1/3 rooms |"), "the one-line fallback for a player without the client");
        assertFalse(c.run("p1 show").contains("| Crypt of Embers |"), "no fallback for a client player");
        c.run("join p3", "p3 send forgehud:dungeon_hello hex:01");
        Object run = ClientTest.field(Bukkit.getPluginManager().getPlugin("DungeonForge"), "latest");
        java.lang.reflect.Field room = run.getClass().getDeclaredField("room");
        room.setAccessible(true);
        // Setting the run's room to 9, past its 3 rooms, makes the run unreadable for the
        // snapshot; room is set back to 1 before the check.
        room.setInt(run, 9);
        c.run("tick 10", "p3 show");
        room.setInt(run, 1);
        assertTrue(c.run("tick 10", "p3 show").contains("message: forgehud:dungeon null"), "a run unreadable for p1 leaves p3 a client");
    }

    @Test
    void bossFightShowsOneDisplayToTheRunUntilItEnds() {
        Console c = party("df-boss");
        c.run("p1 /fparty ready", "p2 /fparty ready", "p1 /fparty join", "/dfrun boss", "/dfrun cast Inferno 2.5 0.4 Hide", "tick 2");
        assertTrue(c.run("p1 show").contains("bossbar: Ember Lord - sun 1/2  Inferno"));
        assertTrue(c.run("p2 show").contains("bossbar: Ember Lord"));
        // Checked after this extra boss call, the status must still list only one boss, in exactly
        // two output lines.
        ForgeCore.get().boss("emberhorn");
        String status = c.run("/hud bossstatus");
        assertTrue(status.startsWith("[console] DungeonForge parties=true bosses=1 ") && status.lines().count() == 2
                && status.contains(" phase=sun 1/2 health=200.0/200.0 cast=Inferno progress=0.4 viewers=2"), "DungeonForge's displays only: " + status);
        var p1 = c.server.getPlayerExact("p1");
        LivingEntity boss = boss(c);
        assertTrue(ForgeCore.get().isBossDisplayed(p1, boss));
        // Ending the run as a failure removes the bar and turns isBossDisplayed false.
        c.run("/dfrun end fail", "tick 2");
        assertFalse(c.run("p1 show").contains("Ember Lord"), "the display goes with the run");
        assertFalse(ForgeCore.get().isBossDisplayed(p1, boss));
        String fight = c.run("p1 /fparty join", "/dfrun boss", "tick 2", "p1 show", "entities");
        Matcher m = Pattern.compile("#(\\d+) ZOMBIE '§6Ember Lord'").matcher(fight);
        assertTrue(fight.contains("bossbar: Ember Lord") && m.find(), fight);
        // The Ember Lord's id is parsed from the listing and passed to kill as "#id", ending the
        // fight while the run continues.
        c.run("kill #" + m.group(1), "tick 2");
        assertFalse(c.run("p1 show").contains("Ember Lord"), "the display goes when the fight ends, in a run still going");
    }

    @Test
    void bossHudOffShowsNoDungeonDisplay() throws IOException {
        Console c = party("df-bossoff");
        var config = c.data("config.yml").toPath();
        // boss-hud is switched off and reloaded before the fight starts.
        Files.writeString(config, Files.readString(config).replace("boss-hud: true", "boss-hud: false"));
        c.run("/hud reload", "p1 /fparty ready", "p2 /fparty ready", "p1 /fparty join", "/dfrun boss", "tick 2");
        assertFalse(c.run("p1 show").contains("Ember Lord"));
        assertFalse(ForgeCore.get().isBossDisplayed(c.server.getPlayerExact("p1"), boss(c)), "the fight is on, undisplayed");
    }

    @Test
    void successfulRunGivesCompletionXpAndFailedRunNone() {
        Console c = party("df-xp");
        c.run("p1 /fparty ready", "p2 /fparty ready", "p1 /fparty join", "/dfrun end fail", "tick 1");
        // After a failed run p2 is still level 1.
        assertEquals("1", level(c, "p2"));
        c.run("p1 /fparty ready", "p2 /fparty ready", "p1 /fparty join", "/dfrun end success", "tick 1");
        assertEquals("3", level(c, "p1"), "250 XP");
        assertEquals("3", level(c, "p2"));
    }

    @Test
    void integrationOffLeavesPartiesLocalAndBridgesQuiet() throws IOException {
        Console c = new Console("df-off", "--with", "dungeonforge,classes");
        var config = c.data("config.yml").toPath();
        // The replace needs the exact two-line text with its four-space indent.
        Files.writeString(config, Files.readString(config).replace("dungeonforge:\n    enabled: true", "dungeonforge:\n    enabled: false"));
        c.run("/hud reload", "join p1 op", "join p2", "p1 /class nightblade", "p1 send forgehud:dungeon_hello hex:01", "p1 /fparty create");
        assertTrue(c.run("p1 show").contains("Party » Created."), "local party");
        c.run("p1 /dfjoin", "/dfrun boss", "tick 20");
        String shown = c.run("p1 show");
        assertTrue(shown.contains("message: forgehud:dungeon null") && !shown.contains("Crypt of Embers\",\"state"), "no run snapshots");
        assertFalse(shown.contains("bossbar: Ember Lord"), "no boss display");
        // With the integration off, the local party's join points to enabling it.
        assertTrue(c.run("p1 /fparty join", "p1 show").contains("Install and enable the DungeonForge integration"));
        c.run("/dfrun end success", "tick 1");
        assertEquals("1", level(c, "p1"), "no completion XP");
    }
}
