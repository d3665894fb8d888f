/*
 * Checks the native class system end to end by running commands on a server with only the classes
 * plugin. The tests read back chat, action-bar, hotbar and entity text. Most start from start(),
 * which joins p1 as an operator. They read state through stat(), which parses /class stats, or
 * through zombieHealth and actionBar, which scrape the entities listing and p1's shown action bar.
 * The job tests each follow one feature; the later tests pin smaller rules such as barPos, cast
 * order, PvP, the HUD maximum and kill XP. ForgeCore.get() is called directly where a test uses
 * the public API or reads persistent data.
 */
package local.forgehud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

/** Issue 3: classes, casting, HUD text and the admin commands, driven from the stand-in server's console. */
class ClassesTest {
    /**
     * p1 joins as an operator, which the admin /class subcommands typed as p1 rely on.
     */
    static Console start(String name) {
        Console c = new Console(name, "--with", "classes");
        c.run("join p1 op");
        return c;
    }

    /** A field of the FORGE_STATE line that /class stats prints for p1. */
    static String stat(Console c, String key) {
        // The leading space anchors the key at the start of a field, so a key cannot match the
        // tail of a longer one. The value runs to the next whitespace, and a missing field fails
        // the test with the key as its message.
        Matcher m = Pattern.compile(" " + key + "=(\\S+)").matcher(c.run("/class stats p1"));
        assertTrue(m.find(), key);
        return m.group(1);
    }

    static double zombieHealth(Console c) {
        Matcher m = Pattern.compile("ZOMBIE health=([0-9.]+)").matcher(c.run("entities"));
        // Only the first ZOMBIE line is read, and a listing with none yields 0, so a killed zombie
        // reads as 0 health.
        return m.find() ? Double.parseDouble(m.group(1)) : 0;
    }

    static String actionBar(Console c) {
        // Multiline mode lets ^ and $ match each line of the show output. The capture may be
        // empty, which is how a bar with nothing sent yet reads.
        Matcher m = Pattern.compile("(?m)^actionbar: (.*)$").matcher(c.run("p1 show"));
        assertTrue(m.find());
        return m.group(1);
    }

    static Player p1(Console c) { return c.server.getPlayerExact("p1"); }

    // ---------------------------------------------------------------- the jobs

    @Test
    void job1ClassMenuEquipsOnceAndLeaves() {
        Console c = start("classes-menu");
        // Bread fills slot 0 first, so the class weapon must go into the next free slot instead of
        // replacing it.
        p1(c).getInventory().setItem(0, new ItemStack(Material.BREAD));
        String menu = c.run("p1 /class", "p1 show");
        assertTrue(menu.contains("inventory: Choose your class") && menu.contains("10: Nightblade") && menu.contains("11: Warbringer"));
        String picked = c.run("p1 click 10", "p1 show");
        assertTrue(picked.contains("title: NIGHTBLADE /"));
        assertTrue(picked.contains("chat: Nightblade — Strike from the shadows.") && picked.contains("chat: » Press F to toggle skill mode"));
        assertTrue(picked.contains("hotbar (held 0): [0] BREAD [1] Nightblade's Edge\n"), picked);
        assertFalse(picked.contains("inventory:"), "the menu closes");
        assertEquals("nightblade", p1(c).getPersistentDataContainer().get(ForgeCore.get().CLASS, PersistentDataType.STRING));
        assertTrue(c.run("p1 /class", "p1 show").contains("✔ Your current class"));
        // Clicking the class already chosen sends no chat, so no second weapon is handed out.
        assertFalse(c.run("p1 click 10", "p1 show").contains("chat:"), "the same click again does nothing");
        String direct = c.run("p1 /class warbringer", "p1 show");
        assertTrue(direct.contains("[0] BREAD [1] Warbringer's Axe\n"), direct);
        String left = c.run("p1 /class leave", "p1 show");
        assertTrue(left.contains("chat: You set your class aside.") && left.contains("hotbar (held 0): [0] BREAD\n"));
        assertEquals(null, p1(c).getPersistentDataContainer().get(ForgeCore.get().CLASS, PersistentDataType.STRING));
        // Slot 26 of the menu leaves the class just as /class leave does.
        String slot26 = c.run("p1 /class nightblade", "p1 /class", "p1 click 26", "p1 show");
        assertTrue(slot26.contains("chat: You set your class aside.") && slot26.contains("hotbar (held 0): [0] BREAD\n"), slot26);
        assertEquals("none", stat(c, "class"));
    }

    @Test
    void job2ClassComesBackFiveTicksAfterJoin() {
        Console c = start("classes-rejoin");
        // Level, talents and XP survive a quit and rejoin. 500 XP is level 4, and 7 points fits 3
        // at level 1, plus 2 for each of levels 2 to 4, minus 2 spent.
        c.run("p1 /class nightblade", "/class xp p1 500", "/class talent p1 might 2", "quit p1", "join p1 op", "tick 4");
        assertEquals("none", stat(c, "class"));
        c.run("tick 1");
        // The class comes back exactly on the fifth tick after the join; after four ticks it still
        // reads none.
        assertEquals("nightblade", stat(c, "class"));
        assertEquals("4", stat(c, "level"));
        assertEquals("2", stat(c, "spent"));
        assertEquals("7", stat(c, "points"));
        assertTrue(c.run("p1 show").contains("hotbar (held 0): [0] Nightblade's Edge\n"), "one weapon, not two");
    }

    @Test
    void job3PlainActionBarHudToggleAndRegen() {
        Console c = start("classes-hud");
        c.run("p1 /class nightblade", "tick 3");
        // After three ticks nothing has gone out; the fourth tick sends the first plain line.
        assertEquals("", actionBar(c), "plain text goes out every 4 ticks");
        c.run("tick 1");
        // the toast shows once, through message(), not a second time from plainHud
        assertEquals("⚡ 100/100  ◇◇◇◇◇ | ✦ 3 talent points - /talents", actionBar(c));
        c.run("p1 /hud", "p1 swap", "tick 8");
        // swap while the HUD is hidden still enters skill mode, but nothing is sent until /hud
        // shows the HUD again.
        assertFalse(actionBar(c).contains("SKILL MODE"), "hidden HUD sends nothing");
        c.run("p1 /hud", "tick 4");
        assertEquals("⚡ 100/100  ◇◇◇◇◇ | SKILL MODE - number keys cast, F to exit", actionBar(c));
        c.run("spawn zombie", "p1 look zombie", "p1 key 3", "tick 4");
        // Backstab cost 25 and left 75. Four ticks of regen at 10 a second add 2, giving 77, and
        // the hit filled one pip.
        assertTrue(actionBar(c).startsWith("⚡ 77/100  ◆◇◇◇◇"), "energy spent, pip gained");
        c.run("tick 20");
        // 20 more ticks add 10 energy: 77 + 10 = 87.
        assertEquals("87", stat(c, "resource"), "10 energy a second");
    }

    @Test
    void job3RageDecaysOnlyAfter100TicksOutOfCombat() {
        Console c = start("classes-decay");
        c.run("p1 /class warbringer", "spawn zombie", "p1 look zombie", "p1 attack zombie", "p1 attack zombie", "tick 100");
        // Two hits built 20 rage; while in combat, the 100 ticks neither regenerate nor drain it.
        assertEquals("20", stat(c, "resource"), "no regen, no decay while in combat");
        c.run("tick 20");
        // Once out of combat the rage drains 5 a second: 20 − 5 = 15 over 20 ticks.
        assertEquals("15", stat(c, "resource"), "5 a second after 100 ticks");
        assertTrue(actionBar(c).startsWith("♦ 15/100 "));
    }

    @Test
    void job4SkillModeKeysSneakCooldownAndCost() {
        Console c = start("classes-keys");
        c.run("p1 /class nightblade", "spawn zombie", "p1 look zombie", "p1 key 3");
        // Outside skill mode, key 3 only selects hotbar slot 2.
        assertEquals("0", stat(c, "casts"), "outside skill mode a key changes slots");
        assertTrue(c.run("p1 show").contains("hotbar (held 2)"));
        c.run("p1 key 1", "p1 swap", "tick 4");
        assertTrue(actionBar(c).contains("SKILL MODE"));
        c.run("p1 key 3");   // held 0, key 3: barPos(0, 2) = 1, backstab
        assertEquals("1", stat(c, "casts"));
        assertEquals("75", stat(c, "resource"));
        // Backstab deals 8 to the 20-health zombie: 20 − 8 = 12.
        assertEquals(12.0, zombieHealth(c));
        assertTrue(c.run("p1 show").contains("hotbar (held 0)"), "the held slot is kept");
        c.run("p1 key 3", "tick 4");
        // A second backstab during its cooldown is refused, and the bar reports the time left.
        assertTrue(actionBar(c).endsWith("| Backstab · 3s"), actionBar(c));
        assertEquals("1", stat(c, "casts"));
        c.run("p1 swap", "p1 sneak on", "p1 key 2");   // hotbar mode, sneaking: barPos(0, 1) = 0, shadowstep
        assertEquals("2", stat(c, "casts"));
        // Shadowstep deals 6: 12 − 6 = 6. Sneaking casts from the hotbar without skill mode.
        assertEquals(6.0, zombieHealth(c));
        c.run("p1 sneak off", "p1 /class warbringer", "p1 sneak on", "p1 key 2", "tick 4");
        // A new Warbringer starts at 0 rage against a cost of 10, so the cast is refused, and the
        // cast count reads 0 again after the class change.
        assertTrue(actionBar(c).endsWith("| Not enough rage (0/10)"), actionBar(c));
        assertEquals("0", stat(c, "casts"));
        assertEquals(6.0, zombieHealth(c));
    }

    @Test
    void job5SkillsMenuShowsTheBarAndCasts() {
        Console c = start("classes-skills");
        c.run("p1 /class nightblade", "spawn zombie", "p1 look zombie");
        String menu = c.run("p1 /skills", "p1 show");
        assertTrue(menu.contains("inventory: Nightblade skills"));
        assertTrue(menu.contains("  0: Shadowstep [skill 1]") && menu.contains("  6: Death Mark ★ [skill 7]"));
        // Counts the "[skill " tags: exactly seven bar entries.
        assertEquals(7, menu.split("\\[skill ").length - 1);
        assertFalse(menu.contains("Vanish"));
        assertFalse(c.run("p1 click 2", "p1 show").contains("inventory:"));
        assertEquals("1", stat(c, "casts"));
        // Clicking slot 2 closes the menu and casts Fan of Knives for 4: 20 − 4 = 16.
        assertEquals(16.0, zombieHealth(c), "fan of knives");
    }

    @Test
    void job6DoubleJumpPushesOnceUntilLanding() throws Exception {
        Console c = start("classes-jump");
        c.run("p1 /class nightblade", "tick 1", "p1 jump", "p1 jump");
        // The second jump, made in the air, sets the upward velocity to 0.8.
        assertEquals(0.8, p1(c).getVelocity().getY(), 1e-9);
        // Reads the private entries set of the dark purple glow team by reflection, to watch the
        // ghost join it and leave it.
        var glowing = (java.util.Set<?>) ClientTest.field(Bukkit.getScoreboardManager().getMainScoreboard().getTeam("forge_glow_dark_purple"), "entries");
        assertEquals(1, glowing.size(), "the ghost glows");
        assertEquals("true", stat(c, "jumped"));
        p1(c).setVelocity(new org.bukkit.util.Vector());
        c.run("p1 jump");
        // A third jump before landing is absorbed, and the velocity stays at the zero set just
        // before.
        assertEquals(0, p1(c).getVelocity().getY(), "absorbed in the air");
        c.run("tick 11");
        // Eleven ticks later the jump flag has cleared, and the next two jumps push again.
        assertEquals("false", stat(c, "jumped"));
        assertTrue(glowing.isEmpty(), "the vanished ghost leaves no glow-team entry");
        c.run("p1 jump", "p1 jump");
        assertEquals(0.8, p1(c).getVelocity().getY(), 1e-9, "landed: jumps again");
        p1(c).setVelocity(new org.bukkit.util.Vector());
        c.run("tick 11", "p1 /class warbringer", "tick 1", "p1 jump", "p1 jump");
        assertEquals(0, p1(c).getVelocity().getY(), "no double jump for a class without it");
    }

    @Test
    void job7ClassItemsStayWithTheClass() {
        Console c = start("classes-items");
        c.run("p1 /class nightblade", "p1 drop");
        assertFalse(c.run("entities").contains("ITEM "), "not dropped");
        c.run("p1 open");
        // An empty reply means the click was cancelled without a message; an uncancelled click
        // prints a line, as the move below does.
        assertEquals("", c.run("p1 click 54 SHIFT_LEFT"), "not into a container");
        c.run("p1 close");
        assertEquals("", c.run("p1 click 36 DROP"));
        // Moving the item within the player's own inventory is allowed, and the click is reported
        // as not cancelled.
        assertEquals("click not cancelled: slot 36\n", c.run("p1 click 36"), "moved about in the own inventory");
        c.run("p1 die");
        assertFalse(c.run("entities").contains("ITEM "), "vanishes on death");
        c.run("p1 respawn", "tick 1");
        // One tick after the respawn the hotbar is still empty; the weapon returns on the second
        // tick.
        assertTrue(c.run("p1 show").contains("hotbar (held 0):\n"));
        c.run("tick 1");
        assertTrue(c.run("p1 show").contains("hotbar (held 0): [0] Nightblade's Edge\n"));
    }

    @Test
    void job8GearSetGivesTenPercentPower() {
        Console c = start("classes-gear");
        c.run("p1 /class nightblade");
        assertTrue(c.run("p1 /class gear p1", "p1 show").contains("chat: FORGE_OK"));
        String shown = c.run("p1 show");
        for (String piece : new String[]{"Hood", "Mantle", "Greaves", "Treads"})
            assertTrue(shown.contains("Nightblade " + piece + " | Forged for the Nightblade."), piece);
        c.run("p1 wear head", "p1 wear chest", "p1 wear legs");
        assertEquals("false", stat(c, "set"));
        c.run("p1 wear feet");
        // Only with the fourth piece on does the set count.
        assertEquals("true", stat(c, "set"));
        c.run("spawn zombie", "p1 look zombie", "p1 /class cast backstab p1 free");
        // The full set gives power 1.1: backstab's 8 × 1.1 = 8.8, leaving 11.2.
        assertEquals(20 - 8.8, zombieHealth(c), 1e-9);
    }

    @Test
    void job9CombatPowerBackstabPvpMeleeAndKills() {
        Console c = start("classes-combat");
        c.run("join p2", "p1 /class nightblade", "spawn zombie", "p1 look zombie", "p1 /class talent p1 might 3");
        c.run("p1 /class cast backstab p1 free");
        // Three ranks of might give power 1.09: 8 × 1.09 = 8.72, leaving about 11.28.
        assertEquals(20 - 8 * 1.09, zombieHealth(c), 0.05, "skill damage times power, from the front");
        c.run("p1 walk 6", "p1 look zombie", "p1 /class cast shadowstep p1 free");
        // From behind, shadowstep's 6 is scaled by power and by 1.25: 6 × 1.09 × 1.25 ≈ 8.18,
        // leaving about 3.1.
        assertEquals(20 - 8 * 1.09 - 6 * 1.09 * 1.25, zombieHealth(c), 0.05, "backstab from behind");
        // Melee 1 × 1.09 = 1.09 is printed to one place as 1.1.
        assertTrue(c.run("p1 attack zombie").contains("for 1.1"), "melee 1 × 1.09");
        c.run("/class respec p1", "p1 /class cast death_mark p1 free");
        assertEquals("1", stat(c, "kills"));
        // After the respec, Death Mark kills the zombie. Kill XP is twice its 20 max health, and
        // 40 XP keeps p1 at level 1.
        assertEquals("40", stat(c, "xp"), "2 × 20 health");
        assertTrue(c.run("entities").contains("text='+40 xp'"));
        // The respec refunded the 3 might points, so the count is back at 3.
        assertEquals("3", stat(c, "points"));
        // With pvp off, the cast aimed at p2 fails and p2 keeps full health.
        assertTrue(c.run("p1 look p2", "/class cast shadowstep p1 free").contains("FORGE_CAST shadowstep false"), "pvp off");
        assertEquals(20.0, p2health(c));
    }

    static double p2health(Console c) { return c.server.getPlayerExact("p2").getHealth(); }

    @Test
    void aDotThatKillsLeavesTheOtherDotsPulsing() {
        Console c = start("classes-dot");
        c.run("join p2", "p1 /class nightblade", "p2 /class nightblade", "spawn zombie", "p1 look p2", "spawn zombie", "entities",
                "p1 look #2", "p2 look #3", "/class cast venom_blade p1 free", "/class cast venom_blade p2 free");
        List<Entity> zombies = c.server.getWorlds().get(0).getEntities().stream().filter(e -> e instanceof Zombie).toList();
        ((LivingEntity) zombies.get(0)).setHealth(3);
        c.run("tick 20");
        // Kill XP comes from max health (2 × 20 = 40), not from the 3 left, and goes to the player
        // who applied the poison.
        assertEquals("40", stat(c, "xp"), "the poison's kill is p1's");
        // 20 − 16 = 4 lost at 2 per pulse gives two pulses, so the other zombie's death did not
        // stop this poison.
        assertEquals(16.0, ((LivingEntity) zombies.get(1)).getHealth(), "p2's poison pulsed twice");
    }

    @Test
    void job10AdminLinesAnswerAndNeedThePermission() {
        Console c = start("classes-admin");
        c.run("join p2");
        // p2 joined without op, so every admin subcommand is refused.
        for (String sub : new String[]{"give p2 nightblade", "take p1", "mode p1", "cast backstab p1", "xp p1 5", "level p1 3",
                "talent p1 might", "respec p1", "close p1", "reload", "gear p1"})
            assertTrue(c.run("p2 /class " + sub, "p2 show").contains("chat: You lack forgehud.admin."), sub);
        assertTrue(c.run("p2 /class stats p1", "p2 show").contains("chat: FORGE_STATE class=none"), "stats needs no permission");
        // For a non-admin, classstatus falls through to the plain toggle and hides p2's HUD.
        assertTrue(c.run("p2 /hud classstatus", "p2 show").contains("chat: HUD hidden."), "classstatus is admin only: the plain toggle");
        assertTrue(c.run("/class give p1 nightblade").contains("FORGE_OK"));
        c.run("/class mode p1 on");
        assertEquals("true", stat(c, "mode"));
        c.run("spawn zombie", "p1 look zombie");
        assertTrue(c.run("/class cast backstab p1").contains("FORGE_CAST backstab true"));
        // The second cast without free meets backstab's cooldown.
        assertTrue(c.run("/class cast backstab p1").contains("FORGE_CAST backstab false"));
        assertTrue(c.run("/class cast nothing p1").contains("/class cast <skill> [player] [free]"));
        c.run("p1 /skills");
        assertTrue(c.run("/class close p1").contains("FORGE_OK"));
        assertFalse(c.run("p1 show").contains("inventory:"));
        assertTrue(c.run("/class reload").contains("ForgeHUD reloaded."));
        assertTrue(c.run("/hud reload").contains("ForgeHUD reloaded."));
        String status = c.run("/hud classstatus");
        assertTrue(status.contains("Class provider=ForgeHUD native registered=nightblade,warbringer"));
        assertTrue(status.contains("p1 class=nightblade skills=8"));
        assertTrue(c.run("/class take p1", "p1 show").contains("chat: You set your class aside."));
        assertEquals("none", stat(c, "class"));
    }

    @Test
    void job11PublicApiForOtherPlugins() {
        Console c = start("classes-api");
        ForgeCore core = ForgeCore.get();
        Player p = p1(c);
        assertTrue(core.isNativeClassProvider());
        assertEquals("", core.selectedClass(p));
        assertEquals(0, core.classLevel(p, ""));
        core.notify(p, "§bHello", 40);
        c.run("tick 4");
        // The note reaches a player with no class; the § colour code does not appear in the shown
        // bar.
        assertEquals("Hello", actionBar(c), "a note reaches a player without a class");
        c.run("tick 40");
        c.run("p1 /class nightblade");
        assertEquals("nightblade", core.selectedClass(p));
        // A class never chosen still reads level 1; an unregistered name reads 0.
        assertEquals(1, core.classLevel(p, "warbringer"));
        assertEquals(0, core.classLevel(p, "nope"));
        core.giveSelectedClassXp(p, Double.NaN);
        core.giveSelectedClassXp(p, 2.5);
        // The NaN grant is ignored, and 2.5 XP shows as 3 in the stats line.
        assertEquals("3", stat(c, "xp"));
        core.addXp(p, 71);
        // 2.5 + 71 XP reaches level 2; a null class name reads the selected class.
        assertEquals(2, core.classLevel(p, null));
        core.giveSelectedClassSkillPoints(p, 4);
        // 9 = 3 at level 1, plus 2 for reaching level 2, plus the 4 granted.
        assertEquals("9", stat(c, "points"));
        // toast takes the hero object, not the player, and its text follows the resource segment
        // in the bar.
        core.toast(core.hero(p), "§eToasted", 40);
        c.run("tick 4");
        assertEquals("⚡ 100/100  ◇◇◇◇◇ | Toasted", actionBar(c));
        var cls = core.classes.get("nightblade");
        core.unregister(cls);
        // Unregistering the selected class empties selectedClass and removes the class from
        // classstatus.
        assertEquals("", core.selectedClass(p));
        assertFalse(c.run("/hud classstatus").contains("nightblade"));
        core.register(cls);
        assertEquals("nightblade", core.selectedClass(p), "registering again reattaches the saved class");
        assertEquals(2, core.classLevel(p, "nightblade"));
    }

    @Test
    void job12CallToArmsSummonsARiggedMinionThatOnlyFoesHurtAndThatLeavesNothing() throws Exception {
        Console c = start("classes-summon");
        ArmoryTest.config(c, "chance: 0.025", "chance: 1.0");
        c.run("join p2", "join p3", "p1 /fparty create", "p1 /fparty invite p2", "p2 /fparty accept", "p1 /class warbringer", "p2 /class nightblade", "p3 /class nightblade");
        // Three pig hits build rage, swap enters skill mode and key 7 casts the summon; the tick
        // lets the minion spawn.
        String out = c.run("spawn pig", "p1 attack pig", "p1 attack pig", "p1 attack pig", "p1 swap", "p1 key 7", "tick", "entities");
        assertTrue(DummyTest.one(out, "ZOMBIE").contains("tags=[forge_minion, forge_owner:" + p1(c).getUniqueId() + "] health=20.0/20.0 invisible"), out);
        for (String bone : DummyTest.BONES) DummyTest.one(out, "ITEM_DISPLAY", "training_dummy/" + bone + "]");
        c.run("/class cast fan_of_knives p3 free");
        PartiesTest.set(c, "pvp", "true");
        c.run("/class cast ground_slam p1 free", "/class cast fan_of_knives p2 free");
        // p3's cast came while pvp was off, and once pvp is on the owner's and party member's
        // casts still leave the minion at full health.
        assertTrue(DummyTest.one(c.run("entities"), "ZOMBIE").contains("health=20.0"), "not hit by p3 with pvp off, nor by its owner or the owner's party");
        // p3 is outside the party, and with pvp on its cast takes the minion from 20 to 15.
        assertTrue(DummyTest.one(c.run("/class cast fan_of_knives p3 free", "entities"), "ZOMBIE").contains("health=15.0"), "p3 with pvp on");
        out = c.run("zombie attack p3", "tick 2", "entities");
        // The minion's attack animates the rig: the right and left arm rotations differ two ticks
        // later.
        assertNotEquals(DummyTest.v(DummyTest.one(out, "right_arm]"), "r")[0], DummyTest.v(DummyTest.one(out, "left_arm]"), "r")[0], "the right arm swings");
        for (int i = 0; i < 15; i++) c.run("p3 attack zombie");
        String stats = c.run("/class stats p3");
        // Fifteen melee hits kill it; the kill counts but gives no XP.
        assertTrue(stats.contains(" kills=1 ") && stats.contains(" xp=0 "), stats);
        out = c.run("tick", "entities");
        // On the next tick there is no item drop and no training_dummy display part left.
        assertTrue(!out.contains(" ITEM ") && !out.contains("training_dummy/"), "no drops, and the rig went with it:\n" + out);
    }

    // ------------------------------------------------- rules the jobs rest on

    @Test
    void barPosMapsKeysAroundTheHeldSlot() {
        // The five cases fit one rule. A key left of the held slot keeps its index, a key right of
        // it moves down one, and any result above 6 becomes -1. For example, held 5 with key 3
        // gives 3, and held 0 with key 7 gives 6.
        assertEquals(2, ForgeCore.barPos(0, 3));
        assertEquals(3, ForgeCore.barPos(5, 3));
        assertEquals(-1, ForgeCore.barPos(8, 7));
        assertEquals(6, ForgeCore.barPos(0, 7));
        assertEquals(-1, ForgeCore.barPos(0, 8));
    }

    @Test
    void cooldownIsReportedBeforeCostAndFailedCastsAreFree() {
        Console c = start("classes-order");
        c.run("p1 /class nightblade", "/class cast shadowstep p1");
        assertEquals("0", stat(c, "casts"), "nothing in reach");
        assertEquals("100", stat(c, "resource"), "a cast that finds nothing costs nothing");
        c.run("spawn zombie", "p1 look zombie", "/class cast backstab p1", "/class cast fan_of_knives p1", "/class cast smoke_bomb p1");
        // Backstab's 25 plus Fan of Knives and Smoke Bomb spend 85 in all, leaving 15.
        assertEquals("15", stat(c, "resource"));
        c.run("/class cast backstab p1", "tick 4");
        // 15 energy is short of backstab's 25 and backstab is also cooling down. The bar names the
        // cooldown, so that check comes before cost.
        assertTrue(actionBar(c).endsWith("| Backstab · 3s"), "15 energy for a 25 cost, cooling down: the cooldown is told");
        assertEquals("3", stat(c, "casts"));
        String before = stat(c, "resource");
        // free skips both checks, and the resource stays the same.
        assertTrue(c.run("/class cast backstab p1 free").contains("FORGE_CAST backstab true"), "free skips cooldown and cost");
        assertEquals(before, stat(c, "resource"));
    }

    @Test
    void pvpLetsCastsReachPlayers() throws Exception {
        Console c = start("classes-pvp");
        c.run("join p2", "p1 /class nightblade", "p1 look p2");
        assertTrue(c.run("/class cast shadowstep p1 free").contains("false"));
        // The edited config takes effect only after the /hud reload below.
        Files.writeString(c.data("config.yml").toPath(), Files.readString(c.data("config.yml").toPath()).replace("pvp: false", "pvp: true"));
        c.run("/hud reload");
        assertTrue(c.run("/class cast shadowstep p1 free").contains("true"));
        // Shadowstep's 6 now lands on p2: 20 − 6 = 14.
        assertEquals(14.0, p2health(c));
    }

    @Test
    void plainHudMaxIsTheHeroCapWithResourceTalents() {
        Console c = start("classes-hudmax");
        c.run("p1 /class nightblade", "/class level p1 5", "/class talent p1 wellspring 2", "tick 100");
        // Level 5 and two ranks of wellspring raise the cap to 110. The 100 ticks refill energy up
        // to it, and the bar shows that cap rather than 100.
        assertTrue(actionBar(c).startsWith("⚡ 110/110 "), actionBar(c));
    }

    @Test
    void killXpFollowsCapAndMultiplier() throws Exception {
        Console c = start("classes-killxp");
        // Both replace calls need the config's exact default text; the /hud reload on the next
        // line reads the result.
        Files.writeString(c.data("config.yml").toPath(), Files.readString(c.data("config.yml").toPath())
                .replace("kill-xp-cap: 600", "kill-xp-cap: 30").replace("kill-xp-multiplier: 1.0", "kill-xp-multiplier: 0.5"));
        c.run("/hud reload", "p1 /class nightblade", "spawn zombie", "p1 look zombie", "/class cast death_mark p1 free");
        assertEquals("1", stat(c, "kills"));
        // The cap is applied before the multiplier. Capping 40 to 30 and halving gives 15, whereas
        // halving first would give 20, which is under the cap.
        assertEquals("15", stat(c, "xp"), "min(30, 40) × 0.5");
    }
}
