/*
 * Exercises the party feature of ForgeHUD through Console runs. party builds the common setup
 * where p1 leads p2, set rewrites one key of the data-folder config.yml and reloads it with /hud
 * reload, and restart starts a fresh server on the same folder so that parties.yml is read back on
 * enable. Tests assert on the chat, actionbar, inventory, bossbar and message lines of each
 * player's show, counting boss bars with bars and parsing the latest forgehud:party JSON with
 * lastParty. Clicks in the party menus act only on a following tick, so every click is followed by
 * "tick" before its result is read.
 */
package local.forgehud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;
import stubs.server.StandInServer;

/** Issue 6: /fparty, the party menus, protection, the boss-bar fallback and the party channel (local mode). */
class PartiesTest {
    /** p1, p2 and p3 joined (none op); p1 leads a party with p2. */
    static Console party(String name) {
        // The run folder is "parties-" plus the name; p3 stays outside the party as the non-member
        // for later checks.
        Console c = new Console("parties-" + name, "--with", "classes");
        c.run("join p1", "join p2", "join p3", "p1 /fparty create", "p1 /fparty invite p2", "p2 /fparty accept");
        return c;
    }

    /** Sets one config key (named by its last part) and reloads the config. */
    static void set(Console c, String key, String value) throws Exception {
        String text = Files.readString(c.data("config.yml").toPath());
        // (?m) lets ^ and $ match at every line, so the key may sit indented under a section.
        // Group 1 keeps the indentation and "key: ", and the rest of that line is replaced: "
        // pvp: false" becomes "  pvp: true".
        Matcher m = Pattern.compile("(?m)^(\\s*" + key + ": ).*$").matcher(text);
        // A key that appears nowhere fails the test rather than reloading an unchanged file.
        assertTrue(m.find(), key);
        // replaceFirst changes only the first line with that key, so a key repeated in another
        // section keeps its later values.
        Files.writeString(c.data("config.yml").toPath(), m.replaceFirst("$1" + value));
        // The plugin only sees the edit after this reload.
        c.run("/hud reload");
    }

    /** Stops the server and starts a new one on the same run folder (ForgeHUD enables again). */
    static StandInServer restart(Console c) throws Exception {
        // The old server stops before a new one opens the same folder.
        c.server.stop();
        StandInServer s = new StandInServer(c.dir);
        // c.server still points at the stopped server, so callers use the returned instance from
        // here on.
        for (String yml : StandInServer.order(new String[] {"--with", "classes"})) s.load(yml);
        return s;
    }

    /**
     * Splitting with limit -1 keeps a trailing empty piece, so the number of pieces minus one is
     * the count of "bossbar: " in the text; two bars give three pieces.
     */
    static int bars(String show) { return show.split("bossbar: ", -1).length - 1; }

    static JsonObject lastParty(String show) {
        // lastIndexOf picks the newest message when the show lists several.
        int at = show.lastIndexOf("message: forgehud:party ");
        assertTrue(at >= 0, show);
        // The JSON runs to the end of its line.
        String line = show.substring(at + "message: forgehud:party ".length()).split("\n")[0];
        return JsonParser.parseString(line).getAsJsonObject();
    }

    // ---- job 1: the /fparty commands, parties.yml ----

    @Test
    void commandsManageThePartyAndPartiesYmlIsReadBackOnTheNextEnable() throws Exception {
        Console c = new Console("parties-commands", "--with", "classes");
        c.run("join p1", "join p2", "join p3");
        // p1's replies come in order: the create reply, then the invite reply.
        assertTrue(c.run("p1 /fparty create", "p1 /fparty invite p2", "p1 show").contains("Created. Use /fparty invite <player>.\nchat: Party » Invitation sent."));
        assertTrue(c.run("p2 show").contains("p1 invited you. /fparty accept or /fparty deny"));
        assertTrue(c.run("p2 /fparty accept", "p1 show").contains("p2 joined."));
        c.run("p1 /fparty invite p3");
        // deny uses up the invitation, so the accept that follows finds none.
        assertTrue(c.run("p3 /fparty deny", "p3 /fparty accept", "p3 show").contains("Invitation declined.\nchat: Party » No active invitation."));
        assertTrue(c.run("p1 /fparty invite p3", "p3 /fparty accept", "p3 /fparty leave", "p3 show").contains("You left the party."));
        assertTrue(c.run("p1 /fparty promote p2", "p1 show").contains("promote complete."));
        // After the promote p2 leads, so p2 may kick p1.
        assertTrue(c.run("p2 /fparty kick p1", "p2 show").contains("kick complete."));
        // The "*" marks the leader in the member list.
        assertTrue(c.run("p2 /fparty info", "p2 show").contains("chat: Party » * p2 Adventurer\nactionbar"));
        String p2 = c.server.getPlayerExact("p2").getUniqueId().toString();
        // parties.yml stores each party under its leader's UUID, with the members as a list; with
        // p1 kicked, only p2 remains.
        assertEquals(p2 + ":\n- " + p2 + "\n", Files.readString(c.data("parties.yml").toPath()));

        StandInServer again = restart(c);
        // Players must join the new server before they can issue commands.
        again.run("join p1"); again.run("join p2");
        again.run("p2 /fparty list");
        assertTrue(again.run("p2 show").contains("chat: Party » * p2 Adventurer"), "the party came back from parties.yml");
        again.run("p2 /fparty disband");
        assertTrue(again.run("p2 show").contains("Party disbanded."));
        // Disbanding removes the party's entry from parties.yml.
        assertFalse(Files.readString(c.data("parties.yml").toPath()).contains(p2));
    }

    @Test
    void afterARestartOfflineMembersAreNamedAndCanBeKicked() throws Exception {
        // Before anyone joins, the restarted server knows p2 only from parties.yml, yet the list
        // names p2 and kick accepts the name.
        StandInServer again = restart(party("restart-names"));
        again.run("join p1"); again.run("p1 /fparty list");
        assertTrue(again.run("p1 show").contains("chat: Party » p2 OFFLINE"));
        again.run("p1 /fparty kick p2");
        assertTrue(again.run("p1 show").contains("kick complete."));
    }

    @Test
    void invitesExpireAfterInviteSeconds() throws Exception {
        Console c = new Console("parties-expiry", "--with", "classes");
        c.run("join p1", "join p2", "p1 /fparty create");
        set(c, "invite-seconds", "1");
        c.run("p1 /fparty invite p2");
        var invites = ForgeCore.get().parties.invites;
        var p2 = c.server.getPlayerExact("p2").getUniqueId();
        // invite-seconds of 1 is floored to five seconds; expires() is an epoch-millisecond time,
        // so the time left just after inviting lies between 4000 and 5000.
        long left = invites.get(p2).expires() - System.currentTimeMillis();
        assertTrue(left > 4000 && left <= 5000, "floored at 5 seconds: " + left);
        // Swaps in an invite that ended a millisecond ago, so expiry is tested without waiting.
        invites.put(p2, new Parties.Invite(invites.get(p2).leader(), System.currentTimeMillis() - 1));
        assertTrue(c.run("p2 /fparty accept", "p2 show").contains("No active invitation."));
    }

    @Test
    void onlyTheLeaderManagesAndLeadershipPassesOnWhenTheLeaderLeaves() {
        Console c = party("leader");
        // Each of p2's five commands is refused because p2 is not the leader, and the replies come
        // in the order of the commands.
        c.run("p2 /fparty invite p3", "p2 /fparty kick p1", "p2 /fparty promote p2", "p2 /fparty disband", "p2 /fparty check");
        assertTrue(c.run("p2 show").contains("Only a party leader can invite.\nchat: Party » Only the leader can do that.\nchat: Party » Only the leader can do that.\n"
                + "chat: Party » Only the leader can do that.\nchat: Party » Only the leader can start a ready check."));
        // kick p1 names the leader's own name and promote p3 names a non-member, so both ask for
        // another member; create fails because p1 already has a party.
        c.run("p1 /fparty kick p1", "p1 /fparty promote p3", "p1 /fparty create");
        assertTrue(c.run("p1 show").contains("Choose another party member.\nchat: Party » Choose another party member.\nchat: Party » Already in a party."));
        // p1's pending invite to p3 is withdrawn when p1 leaves.
        c.run("p1 /fparty invite p3", "p1 /fparty leave");
        assertTrue(c.run("p3 /fparty accept", "p3 show").contains("No active invitation."), "the old leader's invites go with them");
        c.run("p2 /fparty invite p3", "p3 /fparty accept", "p2 /fparty list");
        assertTrue(c.run("p2 show").contains("* p2 Adventurer"), "p2, the earliest member left, leads");
        // kick P3 matches p3 although the case differs, and p3, now without a party, gets the help
        // line from list.
        c.run("p2 /fparty invite p1", "p1 /fparty accept", "p2 /fparty kick P3");
        assertTrue(c.run("p3 /fparty list", "p3 show").contains("/fparty create | invite"), "a kicked player has no party");
    }

    @Test
    void partiesHoldAtMostMaxSize() throws Exception {
        Console c = party("max");
        c.run("join p4");
        set(c, "max-size", "1");   // clamped to 2
        // With the limit at two, p1 and p2 already fill the party.
        assertTrue(c.run("p1 /fparty invite p3", "p1 show").contains("Party is full."));
        // Once p2 leaves, p1 alone leaves room for one more.
        assertTrue(c.run("p2 /fparty leave", "p1 /fparty invite p3", "p1 show").contains("Invitation sent."), "room for two");
        set(c, "max-size", "3");
        // With three allowed, p3 and p2 accept first and fill the party, so p4's accept of an
        // invite sent earlier is refused.
        c.run("p1 /fparty invite p2", "p1 /fparty invite p4", "p3 /fparty accept", "p2 /fparty accept");
        assertTrue(c.run("p4 /fparty accept", "p4 show").contains("Party is full."));
    }

    @Test
    void aBrokenPartiesYmlStopsTheEnableAndIsNotOverwritten() throws Exception {
        Console c = party("broken");
        String p1 = c.server.getPlayerExact("p1").getUniqueId().toString(), p2 = c.server.getPlayerExact("p2").getUniqueId().toString();
        c.server.stop();
        // Each player is listed as a leader with the other as its member, putting both in two
        // parties, and the enable fails on this file.
        String twice = p1 + ":\n- " + p2 + "\n" + p2 + ":\n- " + p1 + "\n";
        Files.writeString(c.data("parties.yml").toPath(), twice);
        StandInServer again = new StandInServer(c.dir);
        again.load("plugin.yml");
        assertTrue(String.join("\n", again.log).contains("Enabled ForgeHUD FAILED"));
        again.stop();
        // The failed enable leaves the file exactly as written.
        assertEquals(twice, Files.readString(c.data("parties.yml").toPath()));
    }

    // ---- job 2: ready, check, chat, hud ----

    @Test
    void readyCheckChatAndHudToggle() {
        Console c = party("ready");
        // p2's ready is announced to the leader and shows as READY in the list.
        c.run("p2 /fparty ready");
        assertTrue(c.run("p1 show").contains("p2 is ready."));
        assertTrue(c.run("p1 /fparty list", "p1 show").contains("p2 READY"));
        // The check asks members to mark themselves again.
        c.run("p1 /fparty check");
        assertTrue(c.run("p2 show").contains("Ready check started. Open /fparty and mark yourself ready."));
        assertTrue(c.run("p1 /fparty list", "p1 show").contains("chat: Party » p2 Adventurer"), "the check cleared p2's flag");
        // The §c colour code is stripped from party chat, and p3, outside the party, never sees
        // the message.
        c.run("p2 /fparty chat hello §cthere");
        assertTrue(c.run("p1 show").contains("chat: Party » p2: hello there"));
        assertFalse(c.run("p3 show").contains("hello"));
        // /fparty hud toggles: hidden gives no boss bars after a refresh, and shown again gives
        // the party's two rows.
        String hidden = c.run("p1 /fparty hud", "tick 10", "p1 show");
        assertTrue(hidden.contains("Party HUD hidden.") && bars(hidden) == 0, hidden);
        String shown = c.run("p1 /fparty hud", "tick 10", "p1 show");
        assertTrue(shown.contains("Party HUD shown.") && bars(shown) == 2, shown);
    }

    @Test
    void readyFlagsAreDroppedWhenThePartyChanges() {
        Console c = party("ready-change");
        // p1 toggles ready twice and ends not ready.
        c.run("p2 /fparty ready", "p1 /fparty ready", "p1 /fparty ready");
        assertTrue(c.run("p1 show").contains("p1 is not ready."));
        // A new member joining drops the flags, p2's included.
        c.run("p1 /fparty invite p3", "p3 /fparty accept", "p1 /fparty list");
        assertFalse(c.run("p1 show").contains("READY"));
        // ready is refused for a player outside a party.
        assertTrue(c.run("p3 /fparty leave", "p3 /fparty ready", "p3 show").contains("Create or join a party first."));
    }

    // ---- job 3: the party menu ----

    @Test
    void menuButtonsActOneTickAfterTheClick() throws Exception {
        Console c = new Console("parties-menu", "--with", "classes");
        c.run("join p1", "join p2", "join p3");
        // Slot 20 of the menu of a player without a party is the create button.
        assertTrue(c.run("p1 /fparty", "p1 show").contains("20: Create a party"));
        // The click is queued, and the create message appears only after the next tick.
        assertFalse(c.run("p1 click 20", "p1 show").contains("Created."), "nothing before the next tick");
        assertTrue(c.run("tick", "p1 show").contains("Created. Use /fparty invite <player>."));
        // Slot 39 opens the invite list, where the other online players start at slot 10.
        String list = c.run("p1 click 39", "tick", "p1 show");
        assertTrue(list.contains("inventory: Party • Invite players\n") && list.contains("10: p2 | Click to invite") && list.contains("11: p3 | Click to invite"), list);
        assertTrue(c.run("p1 click 10", "tick", "p2 show").contains("p1 invited you."));
        // p3's own menu shows the invitation; slot 24 declines it, so the later accept finds
        // nothing.
        assertTrue(c.run("p1 /fparty invite p3", "p3 /fparty", "p3 click 24", "tick", "p3 /fparty accept", "p3 show")
                .contains("Invitation declined.\nchat: Party » No active invitation."), "the menu's decline button");
        // Slot 22 of p2's menu accepts the invitation.
        assertTrue(c.run("p2 /fparty menu", "p2 click 22", "tick", "p2 show").contains("p2 joined."));
        assertTrue(c.run("p2 click 20", "tick", "p1 show").contains("p2 is ready."), "p2's own head toggles ready");
        assertTrue(c.run("p1 /fparty", "p1 click 38", "tick", "p2 show").contains("Ready check started."));
        // The leader's click on a member's head opens a page for that member, whose slot 20 asks
        // to transfer leadership and slot 38 confirms.
        assertTrue(c.run("p1 click 20", "tick", "p1 show").contains("inventory: Party • p2\n"), "the leader clicks p2's head");
        assertTrue(c.run("p1 click 20", "tick", "p1 show").contains("22: Transfer leadership?"));
        assertTrue(c.run("p1 click 38", "tick", "p1 show").contains("promote complete."));
        c.run("p2 /fparty invite p3", "p3 /fparty accept", "p2 /fparty");
        // p2 now leads; slot 24 on p1's page asks to remove p1, and 38 confirms the kick.
        assertTrue(c.run("p2 click 20", "tick", "p2 click 24", "tick", "p2 show").contains("22: Remove this member?"), "p1's head, then remove");
        assertTrue(c.run("p2 click 38", "tick", "p2 show").contains("kick complete."));
        // Slot 45 opens settings, where 20 toggles the party HUD and 22 whether the player's own
        // row is displayed.
        String settings = c.run("p2 click 45", "tick", "p2 click 20", "tick", "p2 click 22", "tick", "p2 show");
        assertTrue(settings.contains("Party HUD hidden.") && settings.contains("20: Party HUD: hidden") && settings.contains("22: Display yourself: no"), settings);
        // Slot 42 asks to leave, and 38 confirms.
        assertTrue(c.run("p3 /fparty", "p3 click 42", "tick", "p3 click 38", "tick", "p3 show").contains("You left the party."));
        // Slots 49 and then 43 lead to the disband prompt, which 38 confirms; afterwards the menu
        // offers create again.
        assertTrue(c.run("p2 click 49", "tick", "p2 click 43", "tick", "p2 click 38", "tick", "p2 show").contains("Party disbanded."));
        assertTrue(c.run("p2 show").contains("20: Create a party"));
        // No member list entry, which would start with "-", is left in parties.yml.
        assertFalse(Files.readString(c.data("parties.yml").toPath()).contains("-"));
    }

    @Test
    void menuConfirmChecksThePartyAndInvitesArePaged() {
        Console c = party("menu-rules");
        // p2 opens the leave prompt, and p3 joins before p2 confirms.
        c.run("p2 /fparty", "p2 click 42", "tick", "p1 /fparty invite p3", "p3 /fparty accept");
        // The confirm is refused because the membership changed after the prompt opened.
        assertTrue(c.run("p2 click 38", "tick", "p2 show").contains("Party membership changed. Please review it again."));
        assertTrue(c.run("p2 /fparty list", "p2 show").contains("p2 Adventurer"), "p2 is still a member");
        // A member's invite button is refused.
        assertTrue(c.run("p2 /fparty", "p2 click 39", "tick", "p2 show").contains("Only the leader can invite."));
        // Thirty players, q10 to q39, join without a party.
        for (int i = 10; i < 40; i++) c.run("join q" + i);
        String page = c.run("p1 /fparty", "p1 click 39", "tick", "p1 show");
        // Page one holds 28 players, from q10 at slot 10 to q37 at slot 43, with Next at 53 and no
        // Previous.
        assertTrue(page.contains("10: q10 |") && page.contains("43: q37 |") && page.contains("53: Next") && !page.contains("45: Previous"), page);
        page = c.run("p1 click 53", "tick", "p1 show");
        // Page two holds the remaining q38 and q39 at slots 10 and 11, with Previous and no Next.
        assertTrue(page.contains("10: q38 |") && page.contains("11: q39 |") && !page.contains("12: q") && page.contains("45: Previous") && !page.contains("53: Next"), page);
        // Clicking a player on page two invites that player.
        assertTrue(c.run("p1 click 11", "tick", "q39 show").contains("p1 invited you."));
    }

    // ---- job 4: protection ----

    @Test
    void partyMembersCastsMeleeArrowsAndMinionsSparEachOtherAndHealsReachThem() throws Exception {
        // PvP is turned on so that only the party rule stands between p1 and p2.
        Console c = party("protect");
        set(c, "pvp", "true");
        // The cast takes 4 from p3 and nothing from p2.
        c.run("p1 /class nightblade", "p1 swap", "p1 key 4");   // Fan of Knives, everyone within 5 blocks
        String near = c.run("entities 6");
        assertTrue(near.contains("PLAYER 'p2' health=20.0") && near.contains("PLAYER 'p3' health=16.0"), near);
        assertTrue(c.run("p1 attack p2").contains("(cancelled)"));
        assertTrue(c.run("p1 attack p3").contains("for 1.0"));
        assertTrue(c.run("p1 shoot p2").contains("(cancelled)"));
        assertTrue(c.run("p1 shoot p3").contains("for 6.0"));
        // The tags mark the zombie as a minion owned by p1, so it is held to p1's party rules.
        c.run("spawn zombie Minion", "tag Minion forge_minion", "tag Minion forge_owner:" + c.server.getPlayerExact("p1").getUniqueId());
        assertTrue(c.run("Minion attack p2").contains("(cancelled)"));
        assertTrue(c.run("Minion attack p3").contains("for 1.0"));
        assertTrue(c.run("Minion target p2").contains("(cancelled)"));
        assertFalse(c.run("Minion target p3").contains("(cancelled)"));
        c.run("spawn zombie Grunt", "Grunt attack p1", "p2 /class warbringer", "/class cast war_cry p2 free");
        near = c.run("entities 6");
        // p3 took 4 from the knives, 1 from melee, 6 from the arrow and 1 from the minion: 20 - 12
        // = 8. The war cry restores p1 after the Grunt's hit but leaves p3 at 8.
        assertTrue(near.contains("PLAYER 'p1' health=20.0") && near.contains("PLAYER 'p3' health=8.0"), "the heal reached p1 only: " + near);
    }

    @Test
    void friendlyFireOnLetsPartyMembersHurtEachOther() throws Exception {
        Console c = party("friendly-fire");
        set(c, "pvp", "true");
        set(c, "friendly-fire", "true");
        // With friendly-fire on, the melee 1, the arrow 6 and the knives 4 all land on p2: 20 - 11
        // = 9.
        assertTrue(c.run("p1 attack p2").contains("for 1.0"));
        assertTrue(c.run("p1 shoot p2").contains("for 6.0"));
        c.run("p1 /class nightblade", "p1 swap", "p1 key 4");
        assertTrue(c.run("entities 6").contains("PLAYER 'p2' health=9.0"), "the cast hit p2 for 4");
    }

    @Test
    void healsReachOthersOnlyWithHealingPartyOnlyOffAndPvpOff() throws Exception {
        Console c = party("healing");
        set(c, "healing-party-only", "false");
        // With healing-party-only off and PvP not yet on, the war cry reaches p3 outside the
        // party.
        c.run("spawn zombie Grunt", "Grunt attack p3", "Grunt attack p3", "p2 /class warbringer");
        c.run("/class cast war_cry p2 free");
        // Both Grunt hits are healed, bringing p3 back to 20.
        assertTrue(c.run("entities 6").contains("PLAYER 'p3' health=20.0"));
        c.run("Grunt attack p3", "Grunt attack p3");
        set(c, "pvp", "true");
        c.run("/class cast war_cry p2 free");
        // With PvP on, the same cast skips p3, who keeps the 18 left after two more hits of 1.
        assertTrue(c.run("entities 6").contains("PLAYER 'p3' health=18.0"), "with PvP on only the party is healed");
    }

    // ---- job 5: boss bars for players without the client mod ----

    @Test
    void withoutTheClientModThePartyShowsAsBossBarsThatGoWithTheParty() {
        Console c = party("fallback");
        // p3's one-byte hello marks p3 as drawing the party itself; p2 takes one zombie hit before
        // the refresh.
        c.run("p1 /fparty invite p3", "p3 /fparty accept", "p3 send forgehud:party_hello hex:01", "spawn zombie", "zombie attack p2", "tick 10");
        String p1 = c.run("p1 show");
        // Rows list the leader first with "*", and p2's 19 of 20 shows as 95.0%.
        assertTrue(p1.contains("bossbar: * p1 Adventurer 100.0% GREEN\nbossbar: p2 Adventurer 95.0% GREEN\nbossbar: p3 Adventurer 100.0% GREEN"), p1);
        assertEquals(0, bars(c.run("p3 show")), "the client mod draws p3's party");
        // Disbanding removes the bars from every former member.
        c.run("p1 /fparty disband", "tick 10");
        assertEquals(0, bars(c.run("p1 show")));
        assertEquals(0, bars(c.run("p2 show")));
    }

    @Test
    void bossBarsFollowShowSelfMaxRowsTheFallbackSwitchAndLeaving() throws Exception {
        Console c = party("fallback-rules");
        c.run("p1 /fparty invite p3", "p3 /fparty accept");
        // p1 turns "Display yourself" off through the settings menu.
        c.run("p1 /fparty", "p1 click 45", "tick", "p1 click 22", "tick 10");
        String p1 = c.run("p1 show");
        // p1 then sees the two other members and no row of its own.
        assertTrue(bars(p1) == 2 && !p1.contains("bossbar: * p1"), p1);
        set(c, "max-rows", "1");
        // max-rows caps each viewer's rows at one.
        c.run("tick 10");
        assertEquals(1, bars(c.run("p2 show")));
        set(c, "vanilla-fallback", "false");
        // With vanilla-fallback off, no party bars are shown.
        c.run("tick 10");
        assertEquals(0, bars(c.run("p2 show")));
        set(c, "vanilla-fallback", "true");
        // Switching it back shows p3's bars again, still capped at one row.
        assertEquals(1, bars(c.run("tick 10", "p3 show")));
        // Leaving the party takes p3's bars away.
        assertEquals(0, bars(c.run("p3 /fparty leave", "tick 10", "p3 show")));
    }

    // ---- job 6: the party channel ----

    @Test
    void afterTheHelloThePlayerGetsPartyJsonEveryRefresh() {
        Console c = party("channel");
        // p2 gets a class, a ready flag and one hit, so the JSON has values to check.
        c.run("p2 /class nightblade", "p2 /fparty ready", "spawn zombie", "zombie attack p2", "tick 10");
        assertFalse(c.run("p1 show").contains("message: forgehud:party"), "no hello, no messages");
        // The hello starts the messages at the next refresh.
        c.run("p1 send forgehud:party_hello hex:01", "tick 10");
        JsonObject data = lastParty(c.run("p1 show"));
        assertEquals("ForgeHUD", data.get("provider").getAsString());
        // total counts the party members.
        assertEquals(2, data.get("total").getAsInt());
        JsonArray members = data.getAsJsonArray("members");
        // The leader comes first, then p2.
        JsonObject leader = members.get(0).getAsJsonObject(), p2 = members.get(1).getAsJsonObject();
        assertEquals("p1", leader.get("name").getAsString());
        assertTrue(leader.get("leader").getAsBoolean() && !leader.get("ready").getAsBoolean() && leader.get("online").getAsBoolean());
        // p1's distance to itself is 0.
        assertEquals(0, leader.get("distance").getAsInt());
        assertEquals("p2", p2.get("name").getAsString());
        assertTrue(!p2.get("leader").getAsBoolean() && p2.get("ready").getAsBoolean());
        assertEquals("Nightblade", p2.get("class").getAsString());
        assertEquals(1, p2.get("level").getAsInt());
        assertEquals(19.0, p2.get("hp").getAsDouble());
        // The values are compared as their JSON text: the doubles print as 20.0 and 100.0, and
        // p2's distance is 2.
        assertEquals("20.0 100.0 2", p2.get("maxHp") + " " + p2.get("maxResource") + " " + p2.get("distance"));
        // The next message comes ten ticks after the last, so nine ticks bring none and the tenth
        // brings one.
        assertFalse(c.run("tick 9", "p1 show").contains("message:"));
        assertTrue(c.run("tick 1", "p1 show").contains("message: forgehud:party "), "again after refresh-ticks");
        c.run("quit p2", "tick 10");
        // A member who quits stays in the list, marked offline, with distance -2.
        JsonObject gone = lastParty(c.run("p1 show")).getAsJsonArray("members").get(1).getAsJsonObject();
        assertTrue(!gone.get("online").getAsBoolean() && gone.get("distance").getAsInt() == -2);
    }

    @Test
    void onlyAOneByteHelloCountsAndHiddenOrSelfLessHudsSendFewerRows() throws Exception {
        Console c = party("channel-rules");
        // Neither 00 from p1 nor the two-byte 0101 from p2 counts as a hello.
        c.run("p1 send forgehud:party_hello hex:00", "p2 send forgehud:party_hello hex:0101", "tick 10");
        assertFalse(c.run("p1 show", "p2 show").contains("message:"));
        // With the party HUD hidden, the message still goes out, with no member rows but the full
        // total.
        c.run("p1 send forgehud:party_hello hex:01", "p1 /fparty hud", "tick 10");
        JsonObject hidden = lastParty(c.run("p1 show"));
        assertTrue(hidden.getAsJsonArray("members").isEmpty() && hidden.get("total").getAsInt() == 2, hidden.toString());
        // Showing the HUD again with self display off leaves p2's row only.
        c.run("p1 /fparty hud", "p1 /fparty", "p1 click 45", "tick", "p1 click 22", "tick 10");
        JsonArray rows = lastParty(c.run("p1 show")).getAsJsonArray("members");
        assertTrue(rows.size() == 1 && rows.get(0).getAsJsonObject().get("name").getAsString().equals("p2"), rows.toString());
        set(c, "client-enabled", "false");
        // With client-enabled off, p3's hello brings no messages.
        c.run("p3 send forgehud:party_hello hex:01", "tick 10");
        assertFalse(c.run("p3 show").contains("message:"));
        assertEquals(2, bars(c.run("p2 show")));
        // p1's earlier hello no longer counts, so p1 gets boss bars again, one row because its own
        // is hidden.
        assertEquals(1, bars(c.run("p1 show")), "client controls off: p1 falls back to boss bars (self hidden)");
    }
}
