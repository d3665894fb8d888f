/*
 * Tracks player parties, either in its own leader-keyed groups persisted to parties.yml or by
 * reading another plugin's party manager through reflection. Both sources are exposed as the same
 * View. view() is the single entry point the rest of the code uses, so ready checks, friendly-fire
 * protection, the boss-bar fallback HUD and the /fparty command all see one member ordering and
 * one identity string. Ready flags only count while the identity stored with them matches the
 * current one. The constructor loads saved groups before connecting, so a bad file aborts
 * construction before anything can be saved.
 */
package local.forgehud;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import local.forgehud.api.Hero;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabExecutor;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

final class Parties implements TabExecutor {
    final ForgeCore core;
    /**
     * A party snapshot whose members list always starts with the leader; identity changes whenever
     * the leader, the member set or the external party id changes, and ready flags are matched
     * against it.
     */
    record View(UUID leader, List<UUID> members, String identity) {}
    /**
     * expires is an absolute System.currentTimeMillis() deadline.
     */
    record Invite(UUID leader, long expires) {}
    /**
     * Keyed by leader UUID, and each set contains the leader too; the set's insertion order
     * decides who inherits leadership when the leader leaves.
     */
    final Map<UUID, LinkedHashSet<UUID>> groups = new LinkedHashMap<>();
    final Map<UUID, Invite> invites = new HashMap<>();
    /**
     * Identity string each ready player's party had when they marked ready, compared in isReady.
     */
    final Map<UUID, String> readyGroups = new HashMap<>();
    /**
     * A player in ready counts as ready only while readyGroups holds the current identity for
     * them.
     */
    final Set<UUID> hidden = new HashSet<>(), ready = new HashSet<>();
    /**
     * Boss bars shown to each viewer, one per displayed member, in display order.
     */
    final Map<UUID, List<BossBar>> bars = new HashMap<>();
    Plugin dungeon;
    Object manager;
    /**
     * linked means the external provider is enabled in config and installed; failed stays set
     * after any reflective error until connect() runs again.
     */
    boolean linked;
    boolean failed;

    Parties(ForgeCore core) {
        this.core = core;
        load();
        connect();
    }

    /**
     * Re-evaluated on every call, so it can be run again to retry once the provider is available;
     * while linked, view() ignores the local groups.
     */
    void connect() {
        dungeon = Bukkit.getPluginManager().getPlugin("DungeonForge");
        linked = core.getConfig().getBoolean("integrations.dungeonforge.enabled", true) && dungeon != null;
        failed = false;
        manager = null;
        if (!linked) return;
        try {
            // The manager is looked up once here; view() then calls getParty, getLeader,
            // getMembers and getId on it reflectively.
            manager = dungeon.getClass().getMethod("getPartyManager").invoke(dungeon);
            if (manager == null) throw new IllegalStateException("Party manager unavailable");
            core.getLogger().info("DungeonForge party provider connected.");
        } catch (Exception exception) {
            failed = true;
            core.getLogger().warning("DungeonForge party bridge unavailable: " + exception);
        }
    }

    /**
     * Returns null when parties are disabled, the player has no party, or the linked provider is
     * unusable, and callers treat null as no party. A linked read that throws marks the bridge
     * failed, so every later call returns null until connect() runs.
     */
    View view(Player player) {
        if (!core.getConfig().getBoolean("party.enabled", true)) return null;
        if (linked) {
            if (failed || !dungeon.isEnabled()) return null;
            try {
                Object party = manager.getClass().getMethod("getParty", Player.class).invoke(manager, player);
                if (party == null) return null;
                View view = ordered((UUID) party.getClass().getMethod("getLeader").invoke(party),
                        (Set<UUID>) party.getClass().getMethod("getMembers").invoke(party));
                // Identity becomes the external party id followed by the sorted member list,
                // replacing the leader-based identity built by ordered().
                return new View(view.leader(), view.members(), party.getClass().getMethod("getId").invoke(party).toString() + view.members());
            } catch (Exception exception) {
                failed = true;
                core.getLogger().warning("DungeonForge party read failed: " + exception);
                return null;
            }
        }
        // Linear scan over all groups; load() and the create, invite and accept checks keep a
        // player in at most one group, so the first match is the only one.
        for (var entry : groups.entrySet()) if (entry.getValue().contains(player.getUniqueId())) return ordered(entry.getKey(), entry.getValue());
        return null;
    }
    View ordered(UUID leader, Collection<UUID> source) {
        // false sorts before true, so the leader comes first and the rest follow by UUID string;
        // for leader L and source {C, B} the list is [L, B, C] and the identity is L's string
        // followed by that list.
        List<UUID> values = new ArrayList<>(source); values.sort(Comparator.comparing((UUID id) -> !id.equals(leader)).thenComparing(UUID::toString));
        return new View(leader, List.copyOf(values), leader.toString() + values);
    }
    boolean same(Player a, Player b) { View view = view(a); return view != null && view.members().contains(b.getUniqueId()); }
    /**
     * True only when friendly fire is off and b is in a's party; a player also counts as in their
     * own party.
     */
    boolean protect(Player a, Player b) { return !core.getConfig().getBoolean("party.friendly-fire", false) && same(a, b); }
    /**
     * The HUD needs the config switch on, a party_hidden byte of 0 (an absent byte counts as 0),
     * and the player not being in core.hudOff.
     */
    boolean visible(Player player) {
        return core.getConfig().getBoolean("party.hud.enabled", true)
                && player.getPersistentDataContainer().getOrDefault(core.key("party_hidden"), PersistentDataType.BYTE, (byte) 0) == 0
                && !core.hudOff.contains(player.getUniqueId());
    }
    boolean showSelf(Player player) { return player.getPersistentDataContainer().getOrDefault(core.key("party_self"), PersistentDataType.BYTE, (byte) 1) != 0; }
    /**
     * Clearing the bars makes the next fallback() rebuild them for the new row count.
     */
    void toggleSelf(Player player) { player.getPersistentDataContainer().set(core.key("party_self"), PersistentDataType.BYTE, (byte) (showSelf(player) ? 0 : 1)); clearBars(player); }
    /**
     * With self hidden, a party of four shows three rows; the rows() cap applies after that
     * filter.
     */
    List<UUID> displayMembers(Player player, View view) {
        return view.members().stream().filter(id -> showSelf(player) || !id.equals(player.getUniqueId())).limit(rows()).toList();
    }
    /**
     * Falls back to the first eight characters of the UUID when no name is known.
     */
    String name(UUID id) { Player online = Bukkit.getPlayer(id); String name = online == null ? Bukkit.getOfflinePlayer(id).getName() : online.getName(); return name == null ? id.toString().substring(0, 8) : name; }
    String row(View view, UUID id) {
        Player member = Bukkit.getPlayer(id); String rank = (id.equals(view.leader()) ? "§6* " : "§7") + name(id);
        if (member == null) return rank + " §8OFFLINE";
        Hero hero = core.hero(member); ForgeClassesBridge.View others = core.forgeClasses == null ? null : core.forgeClasses.view(member);
        // Priority is dead, then ready, then class and level from the Hero, then from the
        // ForgeClasses view, then the generic label.
        String status = member.isDead() ? "§cDOWN" : isReady(view, id) ? "§aREADY" : "§7" + (hero != null ? hero.cls.displayName() + " " + hero.level : others != null ? others.name() + " " + others.level() : "Adventurer");
        return rank + " " + status;
    }
    String vitals(Player observer, UUID id) {
        Player member = Bukkit.getPlayer(id); if (member == null) return "§8Disconnected";
        // Checked before measuring distance, because Location.distance throws when the two
        // locations are in different worlds.
        if (!member.getWorld().equals(observer.getWorld())) return "§8In another world";
        // The maximum is floored at 1 so a zero max health cannot divide by zero.
        Hero hero = core.hero(member); double ratio = member.getHealth() / Math.max(1, core.maxHealth(member));
        return Talents.bar(ratio, 10) + " §f" + (int) Math.ceil(member.getHealth()) + "§8/" + (int) core.maxHealth(member) + (hero == null ? "" : " " + hero.cls.color() + (int) hero.resource + " " + hero.cls.resource().symbol()) + " §7" + (int) member.getLocation().distance(observer.getLocation()) + "m";
    }
    /**
     * Clamped to 1..8 with a default of 4; a configured 20 gives 8.
     */
    int rows() { return Math.max(1, Math.min(8, core.getConfig().getInt("party.hud.max-rows", 4))); }
    void fallback(Player player) {
        // Bars are only a fallback: they are removed whenever the client bridge is active, the
        // resource pack is ready, the HUD is hidden, or the fallback is switched off.
        if (core.partyBridge.active(player) || core.packReady.contains(player.getUniqueId()) || !visible(player) || !core.getConfig().getBoolean("party.hud.vanilla-fallback", true)) { clearBars(player); return; }
        View view = view(player); if (view == null) { clearBars(player); return; }
        List<UUID> members = displayMembers(player, view); List<BossBar> current = bars.get(player.getUniqueId());
        // Bars are rebuilt only when the row count changes; otherwise the same bar objects are
        // kept and just renamed and refilled below.
        if (current == null || current.size() != members.size()) { clearBars(player); current = new ArrayList<>(); for (UUID ignored : members) { BossBar bar = BossBar.bossBar(Component.empty(), 1, BossBar.Color.GREEN, BossBar.Overlay.PROGRESS); current.add(bar); player.showBossBar(bar); } bars.put(player.getUniqueId(), current); }
        for (int index = 0; index < members.size(); index++) {
            // Boss bar progress must lie in 0..1, so the ratio is clamped, and an offline member
            // shows an empty bar.
            UUID id = members.get(index); Player member = Bukkit.getPlayer(id); float ratio = member == null ? 0 : (float) Math.max(0, Math.min(1, member.getHealth() / Math.max(1, core.maxHealth(member))));
            current.get(index).name(LegacyComponentSerializer.legacySection().deserialize(row(view, id))).progress(ratio);
        }
    }
    void clearBars(Player player) { List<BossBar> old = bars.remove(player.getUniqueId()); if (old != null) old.forEach(player::hideBossBar); }
    /**
     * Drops per-session state only; the player's membership in groups survives a disconnect.
     */
    void quit(Player player) { clearBars(player); ready.remove(player.getUniqueId()); readyGroups.remove(player.getUniqueId()); hidden.remove(player.getUniqueId()); invites.remove(player.getUniqueId()); }
    void close() { for (Player player : Bukkit.getOnlinePlayers()) clearBars(player); save(); }

    void send(Player player, String text) { player.sendMessage("§6Party §8» §7" + text); }
    void broadcast(View view, String text) { for (UUID id : view.members()) { Player member = Bukkit.getPlayer(id); if (member != null) send(member, text); } }
    /**
     * A ready flag set under an earlier party composition no longer matches the current identity,
     * so it reads as not ready without being cleared.
     */
    boolean isReady(View view, UUID id) { return ready.contains(id) && view.identity().equals(readyGroups.get(id)); }
    /**
     * Run after every local membership change: ready state is dropped for all parties, then groups
     * are saved.
     */
    void changed() { ready.clear(); readyGroups.clear(); save(); }

    @Override public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) return true;
        if (!player.hasPermission("forgehud.use")) return true;
        if (!core.getConfig().getBoolean("party.enabled", true)) { send(player, "Parties are disabled."); return true; }
        // The view is read once up front and not refreshed by the branches that change membership,
        // except accept, which reads it again after joining.
        String sub = args.length == 0 ? "menu" : args[0].toLowerCase(Locale.ROOT); View view = view(player); UUID id = player.getUniqueId();
        if (sub.equals("menu") || sub.equals("gui")) { PartyMenu.open(core, player); return true; }
        if (sub.equals("hud")) {
            // show is true when the HUD is currently hidden, so the byte flips between 0 and 1 and
            // the message reports the new state.
            boolean show = player.getPersistentDataContainer().getOrDefault(core.key("party_hidden"), PersistentDataType.BYTE, (byte) 0) != 0;
            player.getPersistentDataContainer().set(core.key("party_hidden"), PersistentDataType.BYTE, (byte) (show ? 0 : 1)); clearBars(player); send(player, show ? "Party HUD shown." : "Party HUD hidden."); return true;
        }
        if (sub.equals("check")) {
            if (view == null || !view.leader().equals(id)) { send(player, "Only the leader can start a ready check."); return true; }
            // Only the members' ready flags are removed; their recorded identities stay, but
            // isReady also needs the flag.
            view.members().forEach(ready::remove); broadcast(view, "Ready check started. Open /fparty and mark yourself ready."); return true;
        }
        // menu, hud and check are handled above, so they still work while the linked provider is
        // down; everything below needs it.
        if (linked && (failed || !dungeon.isEnabled())) { send(player, "DungeonForge is unavailable. Ask an admin to reload after it starts."); return true; }
        if (sub.equals("ready") || sub.equals("chat") || sub.equals("join")) {
            if (view == null) { send(player, "Create or join a party first."); return true; }
            // Set.remove returns false when the player was not ready, which makes this a toggle;
            // the identity is recorded only when becoming ready.
            if (sub.equals("ready")) { if (!ready.remove(id)) { ready.add(id); readyGroups.put(id, view.identity()); } broadcast(view, player.getName() + (ready.contains(id) ? " is ready." : " is not ready.")); return true; }
            if (sub.equals("chat")) { if (args.length > 1) broadcast(view, player.getName() + ": " + ChatColor.stripColor(String.join(" ", Arrays.copyOfRange(args, 1, args.length)))); return true; }
            if (!view.leader().equals(id)) { send(player, "Only the leader can enter a dungeon for the party."); return true; }
            if (!linked) { send(player, "Install and enable the DungeonForge integration to enter dungeons."); return true; }
            // With require-ready on, every member needs a ready flag that matches the current
            // identity.
            if (core.getConfig().getBoolean("integrations.dungeonforge.require-ready", false)
                    && !view.members().stream().allMatch(member -> isReady(view, member))) { send(player, "Every member must use /fparty ready first."); return true; }
            if (view.members().stream().anyMatch(member -> Bukkit.getPlayer(member) == null)) { send(player, "All party members must be online."); return true; }
            PluginCommand game = Bukkit.getPluginCommand("dungeonforge:dfjoin");
            // Arguments after join are passed through; a missing command or denied permission does
            // nothing, with no message.
            if (game != null && game.testPermission(player)) game.execute(player, "dfjoin", Arrays.copyOfRange(args, 1, args.length));
            return true;
        }
        if (linked) {
            PluginCommand native_ = Bukkit.getPluginCommand("dungeonforge:dfparty");
            // Only the listed subcommands are forwarded to the provider's own command; anything
            // else, or a missing command, shows help.
            if (native_ == null || !Set.of("create", "invite", "accept", "deny", "decline", "leave", "kick", "disband", "list", "info", "promote").contains(sub)) { help(player); return true; }
            if (native_.testPermission(player)) native_.execute(player, "dfparty", args.length == 0 ? new String[] {"list"} : args);
            // Forwarded commands other than list and info may change membership on the provider
            // side, so ready flags are cleared while readyGroups is left as is.
            if (!Set.of("list", "info").contains(sub)) ready.clear(); return true;
        }
        // Expired invitations are purged on every local command before the switch reads them.
        Player target = args.length > 1 ? Bukkit.getPlayerExact(args[1]) : null; invites.entrySet().removeIf(entry -> entry.getValue().expires() < System.currentTimeMillis());
        switch (sub) {
            case "create" -> { if (view != null) { send(player, "Already in a party."); break; } groups.put(id, new LinkedHashSet<>(List.of(id))); changed(); send(player, "Created. Use /fparty invite <player>."); }
            // Invites are keyed by invitee, so a new invite replaces an earlier one; the lifetime
            // is at least 5 seconds, and the default 60 gives a deadline 60000 ms from now.
            case "invite" -> { if (view == null || !view.leader().equals(id)) { send(player, "Only a party leader can invite."); break; } if (target == null || target.equals(player) || view(target) != null) { send(player, "Choose an online player who is not in a party."); break; } if (view.members().size() >= maxSize()) { send(player, "Party is full."); break; } invites.put(target.getUniqueId(), new Invite(id, System.currentTimeMillis() + Math.max(5, core.getConfig().getInt("party.invite-seconds", 60)) * 1000L)); send(target, player.getName() + " invited you. /fparty accept or /fparty deny"); send(player, "Invitation sent."); }
            // The invite is also refused if its leader no longer keys a group, as after disband,
            // promote or the leader leaving.
            case "accept" -> { Invite invite = invites.get(id); if (view != null) { send(player, "Leave your current party first."); break; } if (invite == null || !groups.containsKey(invite.leader())) { send(player, "No active invitation."); break; } LinkedHashSet<UUID> group = groups.get(invite.leader()); if (group.size() >= maxSize()) { send(player, "Party is full."); break; } group.add(id); invites.remove(id); changed(); broadcast(view(player), player.getName() + " joined."); }
            case "deny", "decline" -> { invites.remove(id); send(player, "Invitation declined."); }
            // When the leader leaves, the group is re-keyed under the earliest-added remaining
            // member, who becomes leader; an empty group is dropped and the old leader's
            // invitations are withdrawn.
            case "leave" -> { if (view == null) { send(player, "No party."); break; } LinkedHashSet<UUID> group = groups.get(view.leader()); group.remove(id); if (view.leader().equals(id)) { groups.remove(id); if (!group.isEmpty()) groups.put(group.iterator().next(), group); invites.entrySet().removeIf(entry -> entry.getValue().leader().equals(id)); } changed(); send(player, "You left the party."); }
            // The target is matched by name, case-insensitively, among current members only;
            // promote moves the same set under the new leader's key, and ordered() puts that
            // leader first regardless of set order.
            case "kick", "promote", "disband" -> { if (view == null || !view.leader().equals(id)) { send(player, "Only the leader can do that."); break; } if (sub.equals("disband")) { broadcast(view, "Party disbanded."); groups.remove(id); invites.entrySet().removeIf(entry -> entry.getValue().leader().equals(id)); changed(); break; } UUID chosen = view.members().stream().filter(other -> args.length > 1 && name(other).equalsIgnoreCase(args[1])).findFirst().orElse(null); if (chosen == null || chosen.equals(id)) { send(player, "Choose another party member."); break; } LinkedHashSet<UUID> group = groups.get(id); if (sub.equals("kick")) group.remove(chosen); else { groups.remove(id); groups.put(chosen, group); invites.entrySet().removeIf(entry -> entry.getValue().leader().equals(id)); } changed(); send(player, sub + " complete."); }
            case "list", "info" -> { if (view == null) { help(player); break; } for (UUID other : view.members()) send(player, row(view, other)); }
            default -> help(player);
        }
        return true;
    }
    /**
     * Clamped to 2..8 with a default of 4.
     */
    int maxSize() { return Math.max(2, Math.min(8, core.getConfig().getInt("party.max-size", 4))); }
    void help(Player player) { send(player, "/fparty create | invite <name> | accept | deny | leave | kick <name> | promote <name> | disband | list | ready | chat <text> | hud | join [dungeon]"); }
    @Override public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // Only the first argument is completed; returning null for later arguments leaves
        // completion to Bukkit's default.
        return args.length == 1 ? List.of("menu", "create", "invite", "accept", "deny", "leave", "kick", "promote", "disband", "list", "ready", "check", "chat", "hud", "join").stream().filter(option -> option.startsWith(args[0].toLowerCase(Locale.ROOT))).toList() : null;
    }
    void load() {
        var file = new File(core.getDataFolder(), "parties.yml"); if (!file.exists()) return;
        // Each key is a leader and its list holds the members; the leader is added first so it
        // keeps first place in the set, and a player found in two groups rejects the whole file.
        // Any error clears groups and rethrows, so construction fails instead of later saving over
        // the file.
        try { var data = new YamlConfiguration(); data.load(file); Set<UUID> seen = new HashSet<>(); for (String leaderId : data.getKeys(false)) { UUID leader = UUID.fromString(leaderId); LinkedHashSet<UUID> group = new LinkedHashSet<>(); group.add(leader); for (String member : data.getStringList(leaderId)) group.add(UUID.fromString(member)); for (UUID member : group) if (!seen.add(member)) throw new IllegalArgumentException("Duplicate membership"); groups.put(leader, group); } }
        catch (Exception exception) { groups.clear(); throw new IllegalStateException("Cannot read parties.yml; refusing to overwrite it", exception); }
    }
    /**
     * Each leader is written with its own UUID in its member list; load() adds the leader again
     * and the set drops the duplicate. A failed save is only logged and leaves groups in memory
     * unchanged.
     */
    void save() {
        // Written to a temporary file first, then moved over parties.yml
        try { var data = new YamlConfiguration(); groups.forEach((leader, group) -> data.set(leader.toString(), group.stream().map(UUID::toString).toList())); var temp = new File(core.getDataFolder(), "parties.yml.tmp"); data.save(temp); Files.move(temp.toPath(), new File(core.getDataFolder(), "parties.yml").toPath(), StandardCopyOption.REPLACE_EXISTING); }
        catch (Exception exception) { core.getLogger().severe("Party save failed: " + exception); }
    }
}
