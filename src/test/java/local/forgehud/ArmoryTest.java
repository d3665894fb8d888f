/*
 * Drives the equipment feature end to end through a scripted Console: each test starts a console
 * named for it with the classes bundle, joins p1 as an operator with a class and level, then types
 * player and admin commands, advances ticks and reads back screen text, the entity list or live
 * attributes. The helpers share that console: hero builds it, config rewrites equipment.yml in
 * place and reloads, wear equips pieces and returns the armory state, and attr reads p1's
 * attribute straight from the server. Assertions match exact substrings of the output, so menu
 * slots, numbers and wording are all part of what is checked.
 */
package local.forgehud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import org.bukkit.attribute.Attribute;
import org.junit.jupiter.api.Test;

/** Issue 7, jobs 1-4: the armory menus and grants, set bonuses, set loot and the equipment particles. */
class ArmoryTest {
    /**
     * The level is set with the admin /class level command, which p1 may run because it joined as
     * op.
     */
    static Console hero(String name, String cls, int level) {
        Console c = new Console(name, "--with", "classes");
        c.run("join p1 op", "p1 /class " + cls, "p1 /class level p1 " + level);
        return c;
    }

    /** Edits the data folder's equipment.yml and reloads it as an admin would. */
    static void config(Console c, String from, String to) throws Exception {
        Path f = c.data("equipment.yml").toPath();
        String text = Files.readString(f);
        // Failing here matters: String.replace on absent text would leave the file unchanged and
        // the test would quietly run on the old setting.
        assertTrue(text.contains(from), from);
        // Every occurrence is replaced, not only the first.
        Files.writeString(f, text.replace(from, to));
        c.run("/hud reload");
    }

    /** Wears the named slots (or holds a slot) and returns the armory state and show after the next refresh. */
    static String wear(Console c, String... slots) {
        // A slot starting with "hold" (such as "hold 1") is sent unchanged; anything else is
        // prefixed, so "HEAD off" becomes "wear HEAD off".
        for (String slot : slots) c.run("p1 " + (slot.startsWith("hold") ? slot : "wear " + slot));
        return c.run("tick 5", "p1 /armory stats", "p1 show");
    }

    static double attr(Console c, Attribute a) { return c.server.getPlayerExact("p1").getAttribute(a).getValue(); }

    @Test
    void menusLeadFromClassesToASetAndItsGrant() {
        Console c = hero("armory-menus", "nightblade", 1);
        // Class cards sit at 19 (Nightblade) and 21 (Warbringer), each with its count of installed
        // sets.
        String home = c.run("p1 /armory", "p1 show");
        assertTrue(home.contains("inventory: Armory • Class collections") && home.contains("19: Nightblade | 2 installed equipment sets")
                && home.contains("21: Warbringer | 2 installed"), home);
        // Each click is followed by a tick before the screen is read, so the next menu is in
        // place.
        String cls = c.run("p1 click 19", "tick 1", "p1 show");
        assertTrue(cls.contains("inventory: Armory • Nightblade") && cls.contains("10: Duskwalker Cowl") && cls.contains("11: Umbral Regalia Cowl"), cls);
        String set = c.run("p1 click 10", "tick 1", "p1 show");
        assertTrue(set.contains("inventory: Armory • Duskwalker") && set.contains("23: Duskwalker Dirk")
                && set.contains("(4) +5% power, +5% speed") && set.contains("40: Grant this set to yourself"), set);
        String grant = c.run("p1 click 40", "tick 1", "p1 show");
        // The grant is checked both by its ARMORY_OK line and by the off-hand knife turning up in
        // p1's inventory.
        assertTrue(grant.contains("ARMORY_OK duskwalker all → p1") && grant.contains("[6] Duskwalker Parrying Knife"), grant);
        // A set or class id after /armory opens that screen directly.
        assertTrue(c.run("p1 /armory warbringer", "p1 show").contains("10: Ironclad Vanguard Helm"));
        assertTrue(c.run("p1 /armory umbral_regalia", "p1 show").contains("inventory: Armory • Umbral Regalia"));
        c.run("join p2");
        // The console can grant a single piece of any set to any player, here another class's
        // boots to p2.
        String give = c.run("/armory give p2 warlords_dominion boots", "p2 show");
        assertTrue(give.contains("ARMORY_OK warlords_dominion boots → p2") && give.contains("[0] Warlord's Dominion Sabatons"), give);
        // Pieces merely carried activate nothing; the catalog holds 5 sets × 6 pieces = 30.
        assertTrue(c.run("p1 /armory stats", "p1 show").contains("ARMORY_STATE sets=5 pieces=30 active={} effects={}"));
    }

    @Test
    void wornPiecesTurnTheBonusesOnAndTakingThemOffRemovesThem() {
        Console c = hero("armory-bonuses", "nightblade", 20);
        c.run("spawn zombie", "p1 look zombie");
        // The bare-handed hit of 1.0 is the baseline that the power bonus is measured against.
        assertTrue(c.run("p1 attack zombie").contains("for 1.0"));
        c.run("p1 /armory give p1 umbral_regalia");
        String four = wear(c, "HEAD", "CHEST", "LEGS", "FEET");
        assertTrue(four.contains("active={umbral_regalia=4}"), four);
        // 1.0 × (1 + 0.10) prints as 1.1.
        assertTrue(c.run("p1 attack zombie").contains("for 1.1"), "power +10% on hits");
        String skills = c.run("p1 /skills", "p1 show");
        assertTrue(skills.contains("⚡ 18 energy  ·  5s cooldown"), "cost -8% on casts: " + skills);
        assertEquals(0.1 * 1.05, attr(c, Attribute.MOVEMENT_SPEED), 1e-9);
        // Hand and off-hand make six pieces; closing the /skills screen opened above returns p1 to
        // play before the health check.
        c.run("p1 wear HAND 5", "p1 wear OFF_HAND 6", "tick 5", "p1 close");
        // The six-piece bonus lifts max health from 20 to 28.
        assertEquals(28, attr(c, Attribute.MAX_HEALTH), 1e-9);
        assertTrue(c.run("p1 /skills", "p1 show").contains("⚡ 18 energy  ·  4s cooldown"), "cooldown -12%");
        // The cap is 100 × 1.15, a hair under 115 in doubles, and the HUD shows whole numbers.
        assertTrue(c.run("tick 40", "p1 show").contains("actionbar: ⚡ 114/"), "resource cap +15%");
        // Removing the four armour pieces leaves the two held ones, so only two-piece effects stay
        // and the cap drops back to 100.
        String off = c.run("p1 wear HEAD off", "p1 wear CHEST off", "p1 wear LEGS off", "p1 wear FEET off", "tick 10", "p1 /armory stats", "p1 show");
        assertTrue(off.contains("active={umbral_regalia=2} effects={crit=0.05, speed=0.05}") && off.contains("⚡ 100/"), off);
        assertEquals(20, attr(c, Attribute.MAX_HEALTH), 1e-9);
        // With a single piece no threshold is met, so speed returns to the base 0.1.
        c.run("p1 wear OFF_HAND off", "tick 5");
        assertEquals(0.1, attr(c, Attribute.MOVEMENT_SPEED), 1e-9);
    }

    @Test
    void aWarbringerSetHealsMore() {
        Console c = hero("armory-heal", "warbringer", 30);
        c.run("p1 /armory give p1 warlords_dominion");
        // With all four pieces worn the effects include healing 0.1.
        assertTrue(wear(c, "HEAD", "CHEST", "LEGS", "FEET").contains("healing=0.1"));
        c.run("/class cast war_cry p1 free");
        assertEquals(20 + 4 * 1.1 * 1.1, c.server.getPlayerExact("p1").getHealth(), 1e-9, "4 × (1 + 10% healing) × 10% power, up to the set's 28");
    }

    @Test
    void setPiecesDropFromMonstersInTheLevelWindowAndAreNeverPlaced() throws Exception {
        Console c = hero("armory-loot", "nightblade", 20);
        // A chance of 1.0 makes every eligible monster kill drop a set piece, taking randomness
        // out of the checks.
        config(c, "chance: 0.025", "chance: 1.0");
        c.run("p1 /armory give p1 umbral_regalia weapon", "p1 hold 1");
        c.run("spawn zombie", "p1 attack zombie", "p1 attack zombie", "p1 attack zombie");
        assertTrue(c.run("entities").contains("§lUmbral Regalia"), "a level 20 set");
        // The set name is matched after its formatting code, since the entity line shows it bold.
        c.run("p1 /class level p1 5", "spawn zombie", "p1 attack zombie", "p1 attack zombie", "p1 attack zombie");
        assertTrue(c.run("entities").contains("lDuskwalker"), "only sets of level 1-5 at level 5");
        // The item count after the monster drops is the baseline; the pig and the zero-chance
        // zombie must leave it unchanged.
        long items = c.run("entities").lines().filter(l -> l.contains(" ITEM ")).count();
        c.run("spawn pig", "p1 attack pig", "p1 attack pig");
        assertEquals(items, c.run("entities").lines().filter(l -> l.contains(" ITEM ")).count(), "no sets from animals");
        config(c, "chance: 1.0", "chance: 0.0");
        c.run("spawn zombie", "p1 attack zombie", "p1 attack zombie", "p1 attack zombie");
        assertEquals(items, c.run("entities").lines().filter(l -> l.contains(" ITEM ")).count(), "loot.chance 0");

        // The Grave Vigil off-hand is a lantern; placing it must be refused, keep the item at
        // position 0 and put down no block.
        c.run("p1 /armory give p1 grave_vigil offhand", "p1 hold 2");
        String place = c.run("p1 place", "p1 show");
        assertTrue(place.contains("This is equipment.") && place.contains("[0] Grave Vigil Vigil Lantern") && !place.contains("placed LANTERN"), place);
    }

    @Test
    void particlesFollowThePlayersFlagAndTheBudget() throws Exception {
        Console c = hero("armory-fx", "nightblade", 20);
        c.run("join p2");
        c.run("p1 /armory give p1 umbral_regalia");
        wear(c, "HEAD", "CHEST", "LEGS", "FEET");
        // Both screens are read once first, so later reads only show particles from what follows.
        c.run("p1 hold 5", "p1 show", "p2 show");
        assertTrue(c.run("tick 6", "p2 show").contains("particles: {DUST=3}"), "aura: 3 points each interval");
        assertTrue(c.run("p1 swing", "p2 show").contains("particles: {DUST=7}"), "weapon trail");
        assertFalse(c.run("p1 swing", "p2 show").contains("particles"), "8 ticks between trails");
        assertTrue(c.run("p1 /armory effects off", "p1 show").contains("Equipment particles: OFF"));
        // Twenty ticks let both the aura interval and the trail spacing pass before checking that
        // nothing at all is drawn.
        String off = c.run("tick 12", "tick 8", "p1 swing", "p1 show", "p2 show");
        assertFalse(off.contains("particles"), "neither drawn for nor sent to p1: " + off);
        assertTrue(c.run("p1 /armory effects on", "tick 6", "p1 show").contains("particles: {DUST=3}"));
        // A budget of 2 points a tick is split between the two viewers, so each sees 1.
        config(c, "max-particles-per-tick: 320", "max-particles-per-tick: 2");
        c.run("p1 show", "p2 show", "tick 6");
        assertTrue(c.run("p1 show").contains("particles: {DUST=1}") && c.run("p2 show").contains("particles: {DUST=1}"), "2 a tick, shared");
        // The swing's trail, 7 points unbudgeted, is cut down the same way.
        c.run("tick 1", "p1 swing");
        assertTrue(c.run("p1 show").contains("particles: {DUST=1}") && c.run("p2 show").contains("particles: {DUST=1}"));
    }

    @Test
    void bonusesCountAtTwoFourAndSixAndOnlyInTheSlotTheirPartNames() {
        Console c = hero("armory-count", "nightblade", 1);
        c.run("p1 /armory give p1 duskwalker");
        // One piece is below the first threshold of two.
        assertTrue(wear(c, "HEAD").contains("active={duskwalker=1} effects={}"));
        // Three pieces still hold only the two-piece crit.
        assertTrue(wear(c, "CHEST", "LEGS").contains("active={duskwalker=3} effects={crit=0.03}"));
        // Five pieces add the four-piece power and speed.
        assertTrue(wear(c, "FEET", "OFF_HAND 6").contains("active={duskwalker=5} effects={crit=0.03, power=0.05, speed=0.05}"));
        // A helm held in the hand is not in its head slot, so the count falls from 5 to 4.
        String helmInHand = wear(c, "HEAD off", "hold 1");
        assertTrue(helmInHand.contains("hotbar (held 0): [0] Duskwalker Cowl") && helmInHand.contains("active={duskwalker=4}"), helmInHand);
        // The sixth piece adds the six-piece cooldown and health.
        assertTrue(wear(c, "HEAD", "HAND 5").contains("active={duskwalker=6} effects={crit=0.03, cooldown=0.08, health=4.0, power=0.05, speed=0.05}"));
    }

    @Test
    void bonusesNeedTheSetsClassAndLevel() {
        Console c = hero("armory-gate", "warbringer", 30);
        c.run("p1 /armory give p1 umbral_regalia");
        // A warbringer wearing a nightblade set gets nothing even with four pieces on.
        assertTrue(wear(c, "HEAD", "CHEST", "LEGS", "FEET").contains("active={} effects={}"), "another class's set");
        c.run("p1 /class nightblade", "p1 /class level p1 19");
        // Level 19 is one below the umbral_regalia level of 20, so still nothing.
        assertTrue(c.run("tick 5", "p1 /armory stats", "p1 show").contains("active={} effects={}"), "below the set level");
        // The base speed of 0.1 shows no bonus reached the attribute either.
        assertEquals(0.1, attr(c, Attribute.MOVEMENT_SPEED), 1e-9);
        c.run("p1 /class level p1 20");
        assertTrue(c.run("tick 5", "p1 /armory stats", "p1 show").contains("active={umbral_regalia=4}"));
    }

    @Test
    void onlyAdminsGrantAndABadPackLeavesTheCatalog() throws Exception {
        Console c = hero("armory-admin", "nightblade", 1);
        c.run("join p2");
        // Non-op p2 is refused by the command and sees no grant button at slot 40.
        assertTrue(c.run("p2 /armory give p2 duskwalker", "p2 show").contains("Only admins can grant equipment."));
        assertFalse(c.run("p2 /armory duskwalker", "p2 show").contains("40: Grant"));
        // An unknown set id prints the usage line, while an unknown piece name gets its own
        // message.
        assertTrue(c.run("p1 /armory give p2 nosuchset", "p1 show").contains("/armory give <player> <set-id>"));
        assertTrue(c.run("p1 /armory give p2 duskwalker gloves", "p1 show").contains("Unknown piece."));
        Path packs = c.data("equipment-packs").toPath();
        // A pack reusing the built-in duskwalker id makes the whole reload fail.
        Files.writeString(packs.resolve("a.yml"), "sets:\n  duskwalker: {class: nightblade, level: 2, tier: 1}\n");
        assertTrue(c.run("/hud reload").contains("Equipment reload rejected; keeping previous catalog: Duplicate collection duskwalker"));
        // A fresh id passes the duplicate check but has no bundled models; the count still at 5
        // shows it was not added.
        Files.writeString(packs.resolve("a.yml"), "sets:\n  shadow_new: {class: nightblade, level: 2, tier: 1}\n");
        assertTrue(c.run("/hud reload").contains("No bundled models for shadow_new"));
        assertTrue(c.run("p1 /armory stats", "p1 show").contains("sets=5"));
    }
}
