/*
 * Tests the talent system at two levels. The console tests play a nightblade through the chest
 * menu, admin /class commands and the forgehud:tree channel, then read state back from menu text
 * and /class stats. The lower tests call TalentRules directly with catalogs built by node() and
 * catalog(). nightblade() gives each console test p1 at level 1 with three points, and stat()
 * parses one number from the stats line. Some tests rewrite config.yml or talents.yml in the data
 * folder and run /hud reload to see how the rules respond.
 */
package local.forgehud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** Issue 4: the Ascension menu, TalentRules and the talent-tree channel. */
class TalentsTest {
    /** A nightblade p1 at level 1 with the bundled talents.yml. */
    static Console nightblade(String name) {
        Console c = new Console(name, "--with", "classes");
        c.run("join p1 op", "p1 /class nightblade", "tick 5", "p1 show");
        return c;
    }

    static long stat(Console c, String key) {
        // The leading space stops a key from matching the tail of a longer key. The value may be
        // negative, and only the first match is used.
        Matcher m = Pattern.compile(" " + key + "=(-?\\d+)").matcher(c.run("/class stats p1"));
        assertTrue(m.find(), key + " in /class stats");
        return Long.parseLong(m.group(1));
    }

    // ---- the jobs, from the console ----

    @Test
    void ascensionMenuOpensFromEachEntryAndPages() {
        Console c = nightblade("talents-open");
        String menu = c.run("p1 /talents", "p1 show");
        assertTrue(menu.matches("(?s).*inventory: [^\n]*Nightblade Ascension.*"), menu);
        // Slot 4 holds the header line with class, page, points, level and XP.
        assertTrue(menu.contains("4: Nightblade | Foundations | 3 points available | 0 invested | Level 1/60 | 0/74 XP"), menu);
        assertTrue(menu.contains("11: Vitality") && menu.contains("45: ▶ Foundations") && menu.contains("52: Vanish"), menu);
        // /class talents, and sneaking with use, open the same menu as /talents.
        assertTrue(c.run("p1 close", "p1 /class talents", "p1 show").matches("(?s).*inventory: [^\n]*Nightblade Ascension.*"));
        assertTrue(c.run("p1 close", "p1 sneak on", "p1 use", "p1 show").matches("(?s).*inventory: [^\n]*Nightblade Ascension.*"));
        // Clicking slot 46, the tab after Foundations, switches to the Backstab page, which has an
        // augment node at slot 40.
        String branch = c.run("p1 click 46", "p1 show");
        assertTrue(branch.contains("4: Nightblade | Backstab") && branch.contains("13: Honed Backstab"), branch);
        assertTrue(branch.contains("40: Serrated Backstab | Backstab also poisons."), "the augment node shows: " + branch);
        // The Vanish page has no node at slot 40.
        String last = c.run("p1 click 52", "p1 show");
        assertTrue(last.contains("4: Nightblade | Vanish") && last.contains("13: Honed Vanish") && !last.contains("40:"), last);
    }

    @Test
    void clickBuysARankOrSaysWhyNot() {
        Console c = nightblade("talents-buy");
        // Slot 13 holds Might; one click buys one rank for one point.
        String bought = c.run("p1 /talents", "p1 click 13", "p1 show");
        assertTrue(bought.contains("13: Might") && bought.contains("Rank 1/3"), bought);
        assertTrue(bought.contains("2 points available | 1 invested"), bought);
        String refused = c.run("p1 click 15", "tick 4", "p1 show");
        assertTrue(refused.contains("chat: Requires level 5"), refused);
        assertTrue(refused.matches("(?s).*actionbar: [^\n]*Requires level 5.*"), "toast: " + refused);
        // The refused node's lore lists its rank, cost, per-rank effect and the unmet requirement.
        assertTrue(refused.contains("Rank 0/3 | 1 point(s) per rank | Per rank: 5.0% resource | Requires level 5"), refused);
        // At level 8, slot 29 on the Backstab page costs two points. The second click finds it at
        // its single max rank and answers Mastered.
        String mastered = c.run("/class level p1 8", "p1 /talents", "p1 click 46", "p1 click 29", "p1 click 29", "p1 show");
        assertTrue(mastered.contains("chat: Mastered"), mastered);
        assertTrue(mastered.contains("Rank 1/1 | 2 point(s) per rank | Per rank: 10.0% crit | Applies to this skill only | Choose one: Backstab focus | Mastered"), mastered);
    }

    @Test
    void skillEffectsActOnLoreCastsAndHits() {
        Console c = nightblade("talents-skill-effects");
        c.run("/class talent p1 backstab.frugal 2", "/class talent p1 backstab.swift 2", "/class talent p1 backstab.honed 2");
        String bar = c.run("p1 /skills", "p1 show");
        assertTrue(bar.contains("1: Backstab [skill 2] | Cut those in front of you; gains a pip. |  | ⚡ 20 energy  ·  2s cooldown"), bar);
        assertTrue(bar.contains("0: Shadowstep [skill 1] | Strike the target you aim at. |  | ⚡ 20 energy  ·  5s cooldown"), bar);
        // The dummy gives a target, and clicking slot 1 of the skill bar casts Backstab.
        c.run("p1 /class dummy", "p1 click 1");
        // Backstab's 25 energy cut by 20% costs 20, leaving 80 of 100.
        assertEquals(80, stat(c, "resource"), "backstab cast for 25 - 20%");
        // 8 damage times 1.10 is 8.8, counted as 9.
        assertEquals(9, stat(c, "dealt"), "8 × 1.10 power, scoped to backstab");
        c.run("/class cast shadowstep p1 free");
        // Shadowstep adds its unmodified 6, so dealt goes from 9 to 15.
        assertEquals(15, stat(c, "dealt"), "shadowstep keeps its 6");
        c.run("/class talent p1 backstab.ruthless 10");
        // With crit at 75% a hit, twenty casts must exceed 15 + 176 + 1 = 192, the total at a flat
        // 8.8 per hit plus a margin.
        for (int i = 0; i < 20; i++) c.run("/class cast backstab p1 free");
        assertTrue(stat(c, "dealt") > 15 + 20 * 8.8 + 1, "crit (75% a hit) raised some of 20 backstabs");
        long before = stat(c, "dealt");
        // Ten shadowsteps add exactly 60, showing the crit talent stays scoped to Backstab.
        for (int i = 0; i < 10; i++) c.run("/class cast shadowstep p1 free");
        assertEquals(before + 60, stat(c, "dealt"), "backstab's crit never reaches shadowstep");
    }

    @Test
    void heroEffectsActOnHealthResourceAndDamageTaken() {
        Console c = nightblade("talents-hero-effects");
        assertTrue(c.run("join p2", "p2 attack p1").contains("p2 attacked PLAYER 'p1' health=19.0 for 1.0"));
        c.run("/class talent p1 vitality 5", "/class talent p1 wellspring 3", "/class talent p1 ironhide 3");
        // Three ranks of ironhide give 9% resistance, turning the 1.0 hit into 0.9.
        assertTrue(c.run("p2 attack p1").contains("for 0.9"), "9% resistance");
        // Five ranks of vitality raise max health from 20 to 30.
        assertEquals(30, stat(c, "maxhp"));
        c.run("tick 200");
        // The wellspring ranks lift the energy cap by 15%, and 200 ticks are enough to fill it.
        assertEquals(115, stat(c, "resource"), "energy regenerates to 100 × 1.15");
        // Respec clears every rank, so both values return to base.
        c.run("/class respec p1");
        assertEquals(20, stat(c, "maxhp"));
        assertEquals(100, stat(c, "resource"));
    }

    @Test
    void refundNeedsTwoClicksAndCanBeTurnedOff() throws Exception {
        Console c = nightblade("talents-refund");
        // Buying two ranks leaves 1 point available and 2 invested.
        c.run("p1 /talents", "p1 click 13", "p1 click 11");
        // The first click on slot 8 only arms the refund and changes no points.
        String armed = c.run("p1 click 8", "p1 show");
        assertTrue(armed.contains("chat: Click again within 3 seconds to refund.") && armed.contains("8: Confirm refund"), armed);
        assertTrue(armed.contains("1 points available | 2 invested"), armed);
        ((Talents.Tree) c.server.getPlayerExact("p1").getOpenInventory().getTopInventory().getHolder()).resetArmed -= 3001;
        String late = c.run("p1 click 8", "p1 show");
        assertTrue(late.contains("chat: Click again within 3 seconds") && late.contains("1 points available | 2 invested"), "after 3 s it only arms again: " + late);
        // This click falls within the window just re-armed, so all points return.
        String refunded = c.run("p1 click 8", "p1 show");
        assertTrue(refunded.contains("3 points available | 0 invested") && refunded.contains("8: Refund all"), refunded);
        String config = Files.readString(c.data("config.yml").toPath());
        Files.writeString(c.data("config.yml").toPath(), config.replace("allow-refund: true", "allow-refund: false"));
        // With allow-refund off after a reload, the two clicks refund nothing and the bought rank
        // stays.
        String off = c.run("/hud reload", "p1 /talents", "p1 click 13", "p1 click 8", "p1 click 8", "p1 show");
        assertTrue(off.contains("chat: Refunds are disabled.") && off.contains("2 points available | 1 invested"), off);
    }

    @Test
    void levelsComeFromAdminCommandsAndRanksSurviveRejoin() {
        Console c = nightblade("talents-levels");
        // 100 XP crosses the 74 needed for level 2 and leaves 26 over, and the new level adds 2
        // points.
        assertTrue(c.run("/class xp p1 100").contains("FORGE_OK level=2 points=5"), "74 XP to level 2, +2 points");
        assertEquals(26, stat(c, "xp"));
        // Setting level 5 gives 11 points in total.
        assertTrue(c.run("/class level p1 5").contains("FORGE_OK level=5 points=11"));
        c.run("/class talent p1 vitality 2", "/class talent p1 backstab.honed");
        assertEquals(3, stat(c, "spent"));
        // Quitting and rejoining reloads the saved ranks; 24 max health shows that they apply
        // again.
        c.run("quit p1", "join p1 op", "tick 6");
        assertEquals(24, stat(c, "maxhp"), "the ranks act again after a rejoin");
        c.run("/class respec p1");
        assertEquals(0, stat(c, "spent"));
        // Respec returns the spent points, leaving 11 available.
        assertEquals(11, stat(c, "points"));
    }

    @Test
    void clientTreeChannelActsForHandshakenPlayersOnly() {
        Console c = nightblade("talents-channel");
        // Before the handshake a tree action is ignored: no message is sent and nothing is spent.
        String ignored = c.run("p1 send forgehud:tree_action {\"action\":\"buy\",\"id\":\"might\"}", "p1 show");
        assertFalse(ignored.contains("message:"), ignored);
        assertEquals(0, stat(c, "spent"));
        // After the handshake, /talents sends the tree as JSON instead of opening the chest menu.
        String tree = c.run("p1 send forgehud:cast hex:0100", "p1 /talents", "p1 show");
        assertTrue(tree.contains("message: forgehud:tree {\"className\":\"Nightblade\",\"level\":1,\"points\":3,\"spent\":0"), tree);
        assertTrue(tree.contains("\"pages\":[\"Foundations\",\"Backstab\",") && !tree.contains("inventory:"), tree);
        String buy = c.run("tick 2", "p1 send forgehud:tree_action {\"action\":\"buy\",\"id\":\"might\"}", "p1 show");
        assertTrue(buy.contains("\"points\":2,\"spent\":1") && buy.contains("\"id\":\"might\",\"name\":\"Might\"") && buy.contains("\"rank\":1,\"max\":3"), buy);
        String refused = c.run("tick 2", "p1 send forgehud:tree_action {\"action\":\"buy\",\"id\":\"wellspring\"}", "p1 show");
        // A refused buy sends both the chat reason and an updated tree.
        assertTrue(refused.contains("chat: Requires level 5") && refused.contains("message: forgehud:tree"), refused);
        assertTrue(c.run("tick 2", "p1 send forgehud:tree_action {\"action\":\"refund\"}", "p1 show").contains("\"refundArmed\":true"));
        // Shifts every stored arm time back 3001 ms to expire the window, as the chest-menu test
        // does.
        ForgeCore.get().treeBridge.refunds.replaceAll((id, t) -> t - 3001);
        String late = c.run("tick 2", "p1 send forgehud:tree_action {\"action\":\"refund\"}", "p1 show");
        assertTrue(late.contains("\"spent\":1") && late.contains("\"refundArmed\":true"), "after 3 s it only arms again: " + late);
        String refunded = c.run("tick 2", "p1 send forgehud:tree_action {\"action\":\"refund\"}", "p1 show");
        assertTrue(refunded.contains("\"points\":3,\"spent\":0") && refunded.contains("\"refundArmed\":false"), refunded);
        assertTrue(c.run("tick 2", "p1 send forgehud:tree_action {\"action\":\"open\"}", "p1 show").contains("message: forgehud:tree"));
    }

    @Test
    void brokenTalentsYmlKeepsTheOldRules() throws Exception {
        Console c = nightblade("talents-reload");
        String yml = Files.readString(c.data("talents.yml").toPath());
        // The misspelled requirement fails validation, so the reload keeps the old catalog and
        // logs the reason.
        Files.writeString(c.data("talents.yml").toPath(), yml.replace("requires: {might: 2}", "requires: {mihgt: 2}"));
        c.run("/hud reload");
        assertTrue(c.server.log.stream().anyMatch(l -> l.contains(
                "Talent reload rejected; retaining previous rules: Talent keen_eye requires unknown talent mihgt")), String.join("\n", c.server.log));
        // Slot 22 still shows the original Might requirement.
        String menu = c.run("p1 /talents", "p1 click 22", "p1 show");
        assertTrue(menu.contains("Linked: Might 2") && menu.contains("chat: Requires Might rank 2"), menu);
    }

    // ---- TalentRules ----

    static TalentRules.Node node(String id, int max, int cost, int level, int spent, Map<String, Integer> requires,
                                 String exclusive, Map<String, Double> effects, String skill) {
        // Fixed values fill the fields these tests don't vary. The name is the id in upper case,
        // which blocked() messages show, for example BASE, and slot 13 lies inside the menu.
        return new TalentRules.Node(id, id.toUpperCase(), "", "ui_points", 0, 13, max, cost, level, spent,
                requires, exclusive, effects, skill);
    }

    static Map<String, TalentRules.Node> catalog(TalentRules.Node... nodes) {
        // LinkedHashMap keeps the argument order, and a repeated id replaces the earlier node.
        Map<String, TalentRules.Node> out = new LinkedHashMap<>();
        for (TalentRules.Node n : nodes) out.put(n.id(), n);
        return out;
    }

    @Test
    void spentSumsRankTimesCostOfKnownNodesOnly() {
        var nodes = catalog(node("a", 5, 1, 1, 0, Map.of(), "", Map.of(), ""), node("b", 5, 3, 1, 0, Map.of(), "", Map.of(), ""));
        // Only a and b count: 2×1 + 1×3 = 5. rank.backstab and gone are not in the catalog.
        assertEquals(5, TalentRules.spent(Map.of("a", 2, "b", 1, "rank.backstab", 4, "gone", 9), nodes));
        // A negative rank adds nothing, so only b's 3 counts.
        assertEquals(3, TalentRules.spent(Map.of("a", -2, "b", 1), nodes));
        // The sum is capped at Integer.MAX_VALUE instead of wrapping.
        assertEquals(Integer.MAX_VALUE, TalentRules.spent(Map.of("a", Integer.MAX_VALUE, "b", Integer.MAX_VALUE), nodes));
    }

    @Test
    void effectSumsRanksAndHonoursScope() {
        var nodes = catalog(node("cd", 5, 1, 1, 0, Map.of(), "", Map.of("cooldown", 0.05), ""),
                node("stab.cd", 5, 1, 1, 0, Map.of(), "", Map.of("cooldown", 0.10, "crit", 0.2), "stab"));
        var ranks = Map.of("cd", 3, "stab.cd", 1);
        // Unscoped, only cd counts: 3 × 0.05 = 0.15.
        assertEquals(0.15, TalentRules.effect(ranks, nodes, "cooldown", ""), 1e-9);
        // Scoped to stab, both nodes apply: 0.15 + 0.10 = 0.25.
        assertEquals(0.25, TalentRules.effect(ranks, nodes, "cooldown", "stab"), 1e-9);
        assertEquals(0.0, TalentRules.effect(ranks, nodes, "crit", ""), 1e-9);
        // crit comes only from the stab-scoped node.
        assertEquals(0.2, TalentRules.effect(ranks, nodes, "crit", "stab"), 1e-9);
        assertEquals(0.0, TalentRules.effect(Map.of("cd", 0), nodes, "cooldown", ""), 1e-9);
    }

    @Test
    void blockedGivesEachReasonInOrder() {
        var base = node("base", 2, 1, 1, 0, Map.of(), "", Map.of(), "");
        var deep = node("deep", 1, 2, 10, 4, Map.of("base", 2), "", Map.of(), "");
        var left = node("left", 1, 1, 1, 0, Map.of(), "focus", Map.of(), "");
        var right = node("right", 1, 1, 1, 0, Map.of(), "focus", Map.of(), "");
        var nodes = catalog(base, deep, left, right);
        Map<String, Integer> ranks = new HashMap<>();
        // The two numbers after the catalog are the player's level and available points.
        assertNull(TalentRules.blocked(base, ranks, nodes, 1, 1));
        assertEquals("Needs 1 point(s), you have 0", TalentRules.blocked(base, ranks, nodes, 1, 0));
        ranks.put("base", 2);
        // At max rank Mastered is returned even with zero points.
        assertEquals("Mastered", TalentRules.blocked(base, ranks, nodes, 60, 0), "mastered comes first");
        assertEquals("Requires level 10", TalentRules.blocked(deep, ranks, nodes, 9, 0));
        // At level 10, base at rank 2 gives only 2 invested, short of the 4 required.
        assertEquals("Requires 4 points invested", TalentRules.blocked(deep, ranks, nodes, 10, 0));
        ranks.put("base", 1); ranks.put("left", 3);
        // With base 1 and left 3 the invested total is 4, so the invested check passes and the
        // missing base rank shows.
        assertEquals("Requires BASE rank 2", TalentRules.blocked(deep, ranks, nodes, 10, 0));
        ranks.put("base", 2);
        assertEquals("Needs 2 point(s), you have 1", TalentRules.blocked(deep, ranks, nodes, 10, 1));
        assertNull(TalentRules.blocked(deep, ranks, nodes, 10, 2));
        // left at rank 3 shares the focus group, so right is blocked.
        assertEquals("Already chose LEFT", TalentRules.blocked(right, ranks, nodes, 1, 5));
        ranks.put("left", 0);
        assertNull(TalentRules.blocked(right, ranks, nodes, 1, 5), "a group member at rank 0 is not chosen");
        var ghost = node("ghost", 1, 1, 1, 0, Map.of("missing", 1), "", Map.of(), "");
        // An unknown requirement is reported by its raw id, since there is no node name to show.
        assertEquals("Requires missing rank 1", TalentRules.blocked(ghost, ranks, nodes, 1, 5));
    }

    @Test
    void validateRejectsSlotsOutsideTheMenuAndUnknownRequirements() {
        var good = catalog(node("a", 1, 1, 1, 0, Map.of(), "", Map.of(), ""), node("b", 1, 1, 1, 0, Map.of("a", 1), "", Map.of(), ""));
        TalentRules.validate(good);
        var orphan = catalog(node("b", 1, 1, 1, 0, Map.of("a", 1), "", Map.of(), ""));
        assertTrue(assertThrows(IllegalArgumentException.class, () -> TalentRules.validate(orphan)).getMessage().contains("b requires unknown talent a"));
        // Slots -1 and 54 are both rejected, so valid slots run from 0 to 53.
        for (int slot : new int[]{-1, 54}) {
            var off = catalog(new TalentRules.Node("c", "C", "", "ui_points", 0, slot, 1, 1, 1, 0, Map.of(), "", Map.of(), ""));
            assertTrue(assertThrows(IllegalArgumentException.class, () -> TalentRules.validate(off)).getMessage().contains("slot " + slot));
        }
    }
}
