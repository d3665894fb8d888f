/*
 * Drives a fresh test server through console lines and checks its entities listing, chat and
 * player state for three things: training dummies, the item-display rigs that dress mobs, and
 * effect displays from casts, hits and heals. Each test builds its own Console and sends commands.
 * The output text is then parsed with rows, one, at and v. Some tests also act on the world
 * directly through Bukkit or ForgeCore, to move mobs, build rigs or stop the server. damageScale
 * rewrites config.yml and reloads it, so every damage figure asserted after it depends on that
 * call having run first.
 */
package local.forgehud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Mob;
import org.bukkit.entity.TextDisplay;
import org.bukkit.entity.Zombie;
import org.junit.jupiter.api.Test;

/** Training dummies, rigs and effects (issue 5), through the stand-in server's console. */
class DummyTest {
    /**
     * Bone names of the training_dummy rig; each rig is expected to show one item display per
     * name, and the length also sizes the Pose built in the rig API test.
     */
    static final String[] BONES = {"post", "body", "head", "right_arm", "left_arm"};

    /** The rows of an entities listing that contain every given text. */
    static List<String> rows(String out, String... has) {
        // Only lines starting with # count as entity rows, so chat and other output mixed into the
        // same text is skipped; with no texts given every row matches, because allMatch over an
        // empty stream is true.
        return out.lines().filter(l -> l.startsWith("#") && Arrays.stream(has).allMatch(l::contains)).toList();
    }

    static String one(String out, String... has) {
        List<String> r = rows(out, has);
        // Fails with the whole output when no row or several rows match, so a check for one dummy
        // also catches a duplicate.
        assertEquals(1, r.size(), () -> "one row with " + Arrays.toString(has) + " in\n" + out);
        return r.get(0);
    }

    /** x, y, z and yaw of a row. */
    static double[] at(String row) {
        // The row must end with " at x,y,z yaw N" where N is an integer, e.g. " at 0.5,64.0,3.5
        // yaw 180" gives {0.5, 64.0, 3.5, 180}.
        Matcher m = Pattern.compile(" at (\\S+),(\\S+),(\\S+) yaw (-?\\d+)$").matcher(row);
        assertTrue(m.find(), row);
        return new double[]{Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2)), Double.parseDouble(m.group(3)), Double.parseDouble(m.group(4))};
    }

    /** A display row's translation (t) or rotation (r) triple. */
    static double[] v(String row, String key) {
        // The key goes into the pattern as written and only the first " key=(a b c)" in the row is
        // read.
        Matcher m = Pattern.compile(" " + key + "=\\((\\S+) (\\S+) (\\S+)\\)").matcher(row);
        assertTrue(m.find(), row);
        return new double[]{Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2)), Double.parseDouble(m.group(3))};
    }

    static void damageScale(Console c, double scale) throws Exception {
        Path config = c.data("config.yml").toPath();
        // The regex takes the rest of the first "damage-scale: " line whatever its old value; the
        // reload makes the plugin read the new value before the next console lines run.
        Files.writeString(config, Files.readString(config).replaceFirst("damage-scale: .*", "damage-scale: " + scale));
        c.run("/class reload");
    }

    /**
     * The first loaded world, where the tests find and spawn mobs.
     */
    static World world() { return Bukkit.getWorlds().get(0); }

    // ---- one test a job ----

    @Test
    void dummyCommandSpawnsOneOrARingAndClearsThem() {
        Console c = new Console("dummy-spawn");
        String row = one(c.run("join p1 op", "p1 /class dummy", "entities"), "ZOMBIE");
        assertTrue(row.contains("'§7Training Dummy §8| §c0 dmg §8| §e0 dps' tags=[forge_dummy] health=1000.0/1000.0 noAI"), row);
        assertTrue(row.endsWith(" at 0.5,64.0,3.5 yaw 180"), "three blocks ahead, facing the player: " + row);

        // The argument 12 lets the listing include up to twelve entities; the filter keeps only
        // dummy zombies, so six rows mean the first dummy plus a ring of five.
        List<String> ring = rows(c.run("p1 /class dummy 5", "entities 12"), "ZOMBIE", "forge_dummy", "noAI");
        assertEquals(6, ring.size());
        // subList(1, 6) skips the first row, taken as the dummy spawned earlier, and checks only
        // the ring.
        for (String r : ring.subList(1, 6)) {
            double[] p = at(r);
            // The ring's centre is (0.5, 5.5) and its radius 3.
            assertEquals(3, Math.hypot(p[0] - 0.5, p[2] - 5.5), 0.1, "on a circle of 3 around 5 ahead: " + r);
            // Yaw from the dummy towards x 0.5, z 0.5 in the convention where yaw 0 faces +z: for
            // a dummy at (0.5, 8.5) the offset is dx 0, dz -8, and atan2(-0, -8) gives 180 or
            // -180.
            double face = Math.toDegrees(Math.atan2(-(0.5 - p[0]), 0.5 - p[2]));
            // Adding 540 before the second modulo folds the difference into -180..180, so 359 and
            // -1 both come out 1 degree off; the 1.5 tolerance covers the integer yaw in the row.
            assertEquals(0, Math.abs(((p[3] - face) % 360 + 540) % 360 - 180), 1.5, "faces the player: " + r);
        }

        // Six removed: the single dummy plus the five of the ring.
        assertTrue(c.run("p1 /class dummy clear", "p1 show").contains("chat: Removed 6 training dummies."));
        // A tick passes before listing, and the forge_ prefix catches dummy tags and rig-part tags
        // alike.
        assertTrue(rows(c.run("tick", "entities 12"), "forge_").isEmpty(), "dummies and their rigs are gone");
    }

    @Test
    void dummyWearsTheRigWhichFollowsAndWobblesAwayFromAHit() {
        Console c = new Console("dummy-rig");
        // The rig is only checked after a tick has run.
        String out = c.run("join p1 op", "p1 /class dummy", "tick", "entities");
        assertTrue(one(out, "ZOMBIE").contains(" invisible"), "the dummy's own model is hidden");
        // one fails if any bone is missing or doubled at the dummy's position.
        for (String bone : BONES) one(out, "ITEM_DISPLAY", "[forgehud:rig/training_dummy/" + bone + "]", " at 0.5,64.0,3.5 ");

        // Index 2 of the translation is its z part, read before and after the hit.
        double before = v(one(out, "training_dummy/head"), "t")[2];
        // The attack targets the mob named Training, and three ticks let the wobble develop.
        double after = v(one(c.run("p1 attack Training", "tick 3", "entities"), "training_dummy/head"), "t")[2];
        assertTrue(after - before > 0.1, "the head tips away from p1 (towards +z): " + before + " -> " + after);

        Zombie dummy = world().getEntitiesByClass(Zombie.class).iterator().next();
        // Moving the entity directly rather than by command: adding 2 to x and 1 to z turns
        // 0.5,3.5 into 2.5,4.5, where all five bones must then be listed.
        dummy.teleport(dummy.getLocation().add(2, 0, 1));
        assertEquals(5, rows(c.run("tick", "entities"), "ITEM_DISPLAY", " at 2.5,64.0,4.5 ").size(), "the bones follow the dummy");
    }

    @Test
    void hitsAndCastsShowOnTheNameAKillingBlowHealsAndKillsGiveNoXp() throws Exception {
        // The extra arguments have the server load the classes setup too, which the class and cast
        // lines below need.
        Console c = new Console("dummy-hits", "--with", "classes");
        c.run("join p1 op", "p1 /class nightblade", "p1 /class dummy");
        assertTrue(c.run("p1 attack Training").contains("'§7Training Dummy §8| §c1 dmg §8| §e1 dps'"), "melee");
        assertTrue(one(c.run("p1 /class cast fan_of_knives p1 free", "entities"), "ZOMBIE").contains("§c5 dmg §8| §e5 dps"), "a cast adds its 4");

        damageScale(c, 300);
        String row = one(c.run("p1 /class cast fan_of_knives p1 free", "entities"), "ZOMBIE");
        // With damage-scale 300 the cast's 4 becomes 1200, so the total reads 1 + 4 + 1200 = 1205
        // while health stays at its maximum.
        assertTrue(row.contains("§c1205 dmg") && row.contains("health=1000.0/1000.0"), "a 1200 blow leaves it at full health: " + row);

        // 120 ticks pass with no hit, so both figures fall back to 0.
        assertTrue(one(c.run("tick 120", "entities"), "ZOMBIE").contains("§c0 dmg §8| §e0 dps"), "idle 100 ticks clears the window");

        // The dummy is hit and then killed; stats must then show one kill and no XP.
        c.run("p1 attack Training", "kill Training");
        String stats = c.run("p1 /class stats", "p1 show");
        assertTrue(stats.contains(" kills=1 ") && stats.contains(" xp=0 "), stats);
        assertFalse(c.run("tick", "entities").contains("xp'"), "no xp popup");
    }

    @Test
    void castsHitsAndHealsSpawnEffectsThatEndAndStopSweepsThem() {
        Console c = new Console("fx", "--with", "classes");
        // p2 hits p1 so p1 is below full health and a heal can show; the pig gives cleave
        // something to hit.
        c.run("join p1 op", "join p2", "p1 /class warbringer", "spawn pig", "p2 attack p1");
        String out = c.run("p1 /class cast shield_wall p1 free", "p1 /class cast cleave p1 free", "tick", "entities");
        // Four sigils mean both casts worked and drew two each.
        assertEquals(4, rows(out, "ITEM_DISPLAY", "tags=[forge_fx]", "[forgehud:vfx/sigil_warbringer_").size(), "two sigils a cast");
        // The +1.0 text comes from the heal and the 7.0 text from cleave's hit.
        one(out, "TEXT_DISPLAY", "tags=[forge_fx]", "text='+1.0'");
        one(out, "TEXT_DISPLAY", "tags=[forge_fx]", "text='7.0'");
        assertTrue(rows(c.run("tick 40", "entities"), "forge_fx").isEmpty(), "all gone when their animations end");

        out = c.run("p1 /class dummy", "p1 /class cast cleave p1 free", "tick", "entities");
        // A dummy is spawned first so cleave has a target and more than five effects are live.
        assertTrue(rows(out, "forge_fx").size() > 5);
        // stop disables the plugin while the world keeps its entities, so the next listing shows
        // what disabling left behind; the dummy zombie itself must remain.
        c.server.stop();
        out = c.run("entities");
        assertTrue(rows(out, "forge_fx").isEmpty(), "onDisable removes effects and rig parts:\n" + out);
        one(out, "ZOMBIE", "forge_dummy");
    }

    @Test
    void rigApiFollowsTheMobPlaysItsAttackAndGoesWithIt() {
        Console c = new Console("rig-api");
        c.run("join p1 op", "spawn zombie Brute", "spawn pig");
        Mob brute = (Mob) world().getEntitiesByClass(Zombie.class).iterator().next();
        // rig dresses any mob with a named rig at a scale; the same RigMob must come back from
        // rigOf for that mob.
        RigMob rig = ForgeCore.get().rig(brute, "training_dummy", 2f);
        assertNotNull(rig);
        assertSame(rig, ForgeCore.get().rigOf(brute));

        brute.teleport(brute.getLocation().add(1, 0, 0).setYaw(0));
        String out = c.run("tick 20", "entities");
        assertTrue(one(out, "'Brute'").contains(" invisible"));
        // s is the display scale, taken from the 2f passed to rig.
        for (String bone : BONES) assertTrue(one(out, "training_dummy/" + bone + "]").contains(" s=(2 2 2) "), "scale 2");
        assertEquals(5, rows(out, "ITEM_DISPLAY", " at 1.5,64.0,3.5 ").size(), "the rig follows the mob");
        // Equal rotation triples for both arms mean neither arm is posed.
        assertEquals(Arrays.toString(v(one(out, "right_arm]"), "r")), Arrays.toString(v(one(out, "left_arm]"), "r")), "arms at rest");
        // A pose with one slot per bone and size 2, applied at the mob's location, so that point
        // can be checked on the sized rig.
        Rig.Pose big = new Rig.Pose(BONES.length);
        big.size = 2;
        rig.rig.apply(brute.getLocation(), 0, big);
        // With the sized pose, the head's own origin and the point 12 up the body must give the
        // same world position, to within 1e-6.
        assertEquals(0, rig.rig.point(brute.getLocation(), "head", 0, 0, 0).distance(rig.rig.point(brute.getLocation(), "body", 0, 12, 0)), 1e-6,
                "a point on a sized pose lands where the bone is drawn");

        // The mob attacking p1 plays its attack, and two ticks later the arms no longer match.
        out = c.run("Brute attack p1", "tick 2", "entities");
        assertNotEquals(Arrays.toString(v(one(out, "right_arm]"), "r")), Arrays.toString(v(one(out, "left_arm]"), "r")), "the right arm swings");

        // Killing the mob removes every item display, and rigOf then gives null.
        out = c.run("kill Brute", "tick", "entities");
        assertTrue(rows(out, "ITEM_DISPLAY").isEmpty(), "the rig goes with the mob:\n" + out);
        assertNull(ForgeCore.get().rigOf(brute));

        // An unknown rig name yields null and a warning in the server log instead of an exception.
        assertNull(ForgeCore.get().rig((Mob) world().getEntitiesByClass(Mob.class).iterator().next(), "dragon", 1f));
        assertTrue(c.server.log.stream().anyMatch(l -> l.contains("[WARNING]") && l.contains("Unknown rig dragon")));
    }

    // ---- the rules the jobs rest on ----

    @Test
    void dummyCommandNeedsAdminAndSpawnsAtMostTwelve() {
        Console c = new Console("dummy-rules");
        // p2 joined without op, so the command is refused and no zombie appears.
        assertTrue(c.run("join p1 op", "join p2", "p2 /class dummy", "p2 show").contains("chat: You lack forgehud.admin."));
        assertTrue(rows(c.run("entities"), "ZOMBIE").isEmpty());
        // A request for 40 dummies is capped at 12.
        assertEquals(12, rows(c.run("p1 /class dummy 40", "entities 12"), "ZOMBIE", "forge_dummy").size());
    }

    @Test
    void withoutTheRigDefinitionADummyWearsAPumpkinAndAChestplate() throws Exception {
        // Moving rigs.json out of target/classes hides the rig definitions from the new server;
        // the finally block moves it back even when an assertion fails, so later tests still find
        // it.
        Path rigs = Path.of("target/classes/rigs.json"), away = Path.of("target/classes/rigs.json.away");
        Files.move(rigs, away);
        try {
            Console c = new Console("dummy-norig");
            String out = c.run("join p1 op", "p1 /class dummy", "tick 20", "entities");
            String row = one(out, "ZOMBIE");
            // Without a rig the dummy keeps its own visible model and wears armour instead.
            assertTrue(row.contains("wears=[LEATHER_CHESTPLATE, CARVED_PUMPKIN]") && !row.contains("invisible"), row);
            assertTrue(rows(out, "ITEM_DISPLAY").isEmpty());
        } finally {
            Files.move(away, rigs);
        }
    }

    @Test
    void dpsCountsTheWindowAndAHitAfterLongIdleStartsANewOne() throws Exception {
        Console c = new Console("dummy-dps", "--with", "classes");
        c.run("join p1 op", "p1 /class nightblade", "p1 /class dummy");
        // damage-scale 25 makes each fan_of_knives cast deal 100, that is 4 × 25.
        damageScale(c, 25);
        // ticks counted from enable: hits at 21 and 61 (100 each, 40 ticks apart), then at 165,
        // 104 ticks after the last, before the every-20-tick upkeep (at 180) would clear it.
        c.run("tick 21", "p1 /class cast fan_of_knives p1 free", "tick 40");
        assertTrue(one(c.run("p1 /class cast fan_of_knives p1 free", "entities"), "ZOMBIE").contains("§c200 dmg §8| §e80 dps"));
        c.run("tick 104");
        assertTrue(one(c.run("entities"), "ZOMBIE").contains("§c200 dmg"), "not cleared at 160 (99 idle)");
        // After the long idle gap the window restarts, so total and dps both count only this hit.
        assertTrue(one(c.run("p1 /class cast fan_of_knives p1 free", "entities"), "ZOMBIE").contains("§c100 dmg §8| §e100 dps"));
    }

    @Test
    void onlyCastsThatWorkDrawASigilAndOnlyRealHealsAPopup() {
        Console c = new Console("fx-rules", "--with", "classes");
        String out = c.run("join p1 op", "p1 /class warbringer", "p1 /class cast cleave p1 free",
                "p1 /class cast shield_wall p1 free", "tick", "entities", "p1 show");
        // With no target cleave fails and draws nothing, while shield_wall works.
        assertTrue(out.contains("FORGE_CAST cleave false") && out.contains("FORGE_CAST shield_wall true"), out);
        assertEquals(2, rows(out, "vfx/sigil_warbringer_").size(), "only shield_wall's sigils");
        // p1 was never hurt, so shield_wall's heal gives no popup.
        assertTrue(rows(out, "TEXT_DISPLAY").isEmpty(), "healing at full health shows nothing");
    }

    @Test
    void aBrokenRigEndsAndIsRedressedOrGivesTheMobBackItsModel() {
        Console c = new Console("rig-broken");
        c.run("join p1 op", "p1 /class dummy", "tick", "spawn pig Porky");
        // The pig is found by its custom name among all mobs.
        Mob pig = (Mob) world().getEntitiesByClass(Mob.class).stream().filter(m -> "Porky".equals(m.getCustomName())).findFirst().orElseThrow();
        // Moved 3 blocks off so its rig parts can be told apart from the dummy's by position.
        pig.teleport(pig.getLocation().add(3, 0, 0));
        RigMob rig = ForgeCore.get().rig(pig, "training_dummy", 1f);
        assertNotNull(rig);
        String out = c.run("tick", "entities");
        // Two rigs of five parts each.
        assertEquals(10, rows(out, "ITEM_DISPLAY", "forge_rig_part").size());
        // one part of each rig removed: both rigs end and their other parts go
        String dummyPart = rows(out, "training_dummy/head]", " at 0.5,64.0,3.5 ").get(0);
        // The head row that is not at the dummy's position belongs to the pig; the first word of a
        // row is the "#id" that kill takes.
        String pigPart = rows(out, "training_dummy/head]").stream().filter(r -> !r.equals(dummyPart)).findFirst().orElseThrow();
        c.run("kill " + dummyPart.split(" ")[0], "kill " + pigPart.split(" ")[0]);
        out = c.run("tick", "entities");
        assertTrue(rows(out, "ITEM_DISPLAY").isEmpty(), out);
        assertFalse(one(out, "'Porky'").contains("invisible"), "the living pig shows its own model again");
        assertNull(ForgeCore.get().rigOf(pig));
        // the every-20-tick upkeep dresses the dummy again
        assertEquals(5, rows(c.run("tick 20", "entities"), "ITEM_DISPLAY", " at 0.5,64.0,3.5 ").size());
    }

    @Test
    void enableSweepsEffectsAndMinionsLeftInTheWorldAndRedressesDummies() throws Exception {
        Console c = new Console("fx-restart");
        c.run("join p1 op", "p1 /class dummy", "spawn pig");
        c.server.stop();
        Location at = world().getSpawnLocation();
        // After stop, a tagged TextDisplay and a tagged Zombie are spawned as leftovers; loading
        // plugin.yml again enables the plugin with them in the world.
        world().spawn(at, TextDisplay.class, t -> t.addScoreboardTag("forge_fx"));
        world().spawn(at, Zombie.class, z -> z.addScoreboardTag("forge_minion"));
        c.server.load("plugin.yml");
        String out = c.run("entities");
        assertTrue(rows(out, "forge_fx").isEmpty() && rows(out, "forge_minion").isEmpty(), out);
        // Exactly one pig is still listed, so only the tagged entities went.
        one(out, "PIG");
        assertEquals(5, rows(c.run("tick 20", "entities"), "ITEM_DISPLAY", "forge_rig_part").size(), "the dummy is dressed again");
    }
}
