/* Stand-in for the DungeonForge plugin (a game's server that can't be had), started with
 * --with dungeonforge. It keeps parties and runs in memory and changes them only through its own
 * commands: /dfparty (its parties), /dfjoin (a run for the caller's party) and /dfrun, which the
 * console uses to move the latest run on. Its public classes and methods are the ones ForgeHUD
 * reaches by reflection. */
package com.dungeonforge;

import com.dungeonforge.api.events.DungeonForgeRunEndEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Parties and runs live only in in-memory lists of this plugin object. onEnable binds the three
 * commands to onCommand and schedules InstanceManager.tick every tick, which counts each run's
 * ticks (getElapsedTime reports ticks × 50 ms) and turns a STARTING run ACTIVE at 100 ticks.
 * /dfparty edits the caller's party and PartyManager's pending invites. /dfjoin builds an Instance
 * from the caller's party members, or the caller alone, stores it as latest and spawns two zombies
 * beside its first online player. Any other command goes to run, which acts only on latest: clear
 * kills a room's enemies, marks the room cleared and, when that room is the current one, moves on
 * and spawns one enemy unless the new room is the last. boss spawns a 200-health zombie whose
 * persistent data holds the encounter keys that phase and cast later overwrite, and end fires
 * DungeonForgeRunEndEvent before dropping the run.
 */
public class DungeonForge extends JavaPlugin implements CommandExecutor {
    final PartyManager parties = new PartyManager();
    final InstanceManager instances = new InstanceManager();
    Instance latest;

    @Override public void onEnable() {
        for (String c : List.of("dfparty", "dfjoin", "dfrun")) getCommand(c).setExecutor(this);
        Bukkit.getScheduler().runTaskTimer(this, instances::tick, 1, 1);
    }
    public PartyManager getPartyManager() { return parties; }
    public InstanceManager getInstanceManager() { return instances; }

    public static class Party {
        final UUID id = UUID.randomUUID();
        UUID leader;
        final Set<UUID> members = new LinkedHashSet<>();
        public UUID getLeader() { return leader; }
        public Set<UUID> getMembers() { return Set.copyOf(members); }
        public UUID getId() { return id; }
    }

    public static class PartyManager {
        final List<Party> parties = new ArrayList<>();
        final Map<UUID, Party> invites = new LinkedHashMap<>();
        public Party getParty(Player player) { return parties.stream().filter(p -> p.members.contains(player.getUniqueId())).findFirst().orElse(null); }
    }

    public static class Dungeon {
        public String getName() { return "Crypt of Embers"; }
        public int getGlobalTimeLimit() { return 900; }
    }

    public static class Room {
        final String id, name;
        Room(String id, String name) { this.id = id; this.name = name; }
        public String getId() { return id; }
        public String getName() { return name; }
    }

    public enum State { STARTING, ACTIVE, BOSS_FIGHT, ENDED }

    /** One run: rooms in order, the room the party stands in, its enemies, and a boss once the fight starts. */
    public static class Instance {
        final UUID id = UUID.randomUUID();
        final Set<UUID> players;
        final List<Room> rooms = List.of(new Room("entrance", "Entrance Hall"), new Room("crypt", "Bone Crypt"), new Room("sanctum", "Boss Sanctum"));
        final Set<String> cleared = new LinkedHashSet<>();
        final Map<String, List<LivingEntity>> enemies = new LinkedHashMap<>();
        final Map<UUID, Integer> secrets = new LinkedHashMap<>();
        State state = State.STARTING;
        int room, deaths, phase = 1;
        long ticks;
        LivingEntity boss;
        Instance(Set<UUID> players) { this.players = players; }
        public State getState() { return state; }
        public Dungeon getDungeon() { return new Dungeon(); }
        public Collection<Room> getActiveRooms() { return rooms; }
        public boolean isRoomCleared(String room) { return cleared.contains(room); }
        public Room getPlayerRoom(UUID player) { return players.contains(player) ? rooms.get(room) : null; }
        public int getAliveEntityCount(String room) { return (int) enemies.getOrDefault(room, List.of()).stream().filter(LivingEntity::isValid).count(); }
        public long getElapsedTime() { return ticks * 50; }
        public int secretsFound(UUID player) { return secrets.getOrDefault(player, 0); }
        public int getDeaths() { return deaths; }
        public UUID getId() { return id; }
        public LivingEntity getBossEntityLive() { return boss; }
        public int getBossPhase() { return phase; }
        public List<Player> getOnlinePlayers() { return players.stream().map(Bukkit::getPlayer).filter(p -> p != null).toList(); }
        void spawn(String room, int count) {
            Player anchor = getOnlinePlayers().get(0);
            for (int i = 0; i < count; i++) enemies.computeIfAbsent(room, r -> new ArrayList<>())
                    .add(anchor.getWorld().spawn(anchor.getLocation().add(4 + i, 0, 4), Zombie.class, z -> {}));
        }
    }

    public static class InstanceManager {
        final List<Instance> runs = new ArrayList<>();
        public Instance getInstance(Player player) { return runs.stream().filter(r -> r.players.contains(player.getUniqueId())).findFirst().orElse(null); }
        /** Elapsed time counts by ticks; a run starts after 100 ticks. */
        void tick() { for (Instance r : runs) if (++r.ticks >= 100 && r.state == State.STARTING) r.state = State.ACTIVE; }
    }

    static void tell(CommandSender to, String message) { to.sendMessage("§6[DungeonForge] §7" + message); }

    @Override public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        switch (command.getName()) {
            case "dfparty" -> party(sender, args);
            case "dfjoin" -> join(sender);
            default -> run(sender, args);
        }
        return true;
    }

    void party(CommandSender sender, String[] args) {
        if (!(sender instanceof Player p)) return;
        String sub = args.length == 0 ? "list" : args[0];
        Party party = parties.getParty(p);
        Player target = args.length > 1 ? Bukkit.getPlayerExact(args[1]) : null;
        boolean leads = party != null && party.leader.equals(p.getUniqueId());
        switch (sub) {
            case "create" -> { if (party != null) { tell(p, "You are already in a party."); return; } Party n = new Party(); n.leader = p.getUniqueId(); n.members.add(n.leader); parties.parties.add(n); tell(p, "Party created."); }
            case "invite" -> { if (!leads || target == null || parties.getParty(target) != null) { tell(p, "Cannot invite that player."); return; } parties.invites.put(target.getUniqueId(), party); tell(target, p.getName() + " invited you: /dfparty accept"); tell(p, "Invited " + target.getName() + "."); }
            case "accept" -> { Party invite = parties.invites.remove(p.getUniqueId()); if (party != null || invite == null || !parties.parties.contains(invite)) { tell(p, "No invitation."); return; } invite.members.add(p.getUniqueId()); tell(p, "You joined the party."); }
            case "deny", "decline" -> { parties.invites.remove(p.getUniqueId()); tell(p, "Invitation declined."); }
            case "leave" -> { if (party == null) { tell(p, "You are not in a party."); return; } party.members.remove(p.getUniqueId()); if (party.members.isEmpty()) parties.parties.remove(party); else if (leads) party.leader = party.members.iterator().next(); tell(p, "You left the party."); }
            case "kick" -> { if (!leads || target == null || !party.members.remove(target.getUniqueId())) { tell(p, "Cannot kick that player."); return; } tell(target, "You were kicked from the party."); }
            case "promote" -> { if (!leads || target == null || !party.members.contains(target.getUniqueId())) { tell(p, "Cannot promote that player."); return; } party.leader = target.getUniqueId(); tell(p, target.getName() + " now leads the party."); }
            case "disband" -> { if (!leads) { tell(p, "Only the leader can disband."); return; } parties.parties.remove(party); tell(p, "Party disbanded."); }
            default -> tell(p, party == null ? "You are not in a party." : "Party: " + String.join(", ", party.members.stream().map(id -> Bukkit.getOfflinePlayer(id).getName()).toList()));
        }
    }

    /** Starts a run for the caller's party (or the caller alone), with two enemies in the first room. */
    void join(CommandSender sender) {
        if (!(sender instanceof Player p)) return;
        if (instances.getInstance(p) != null) { tell(p, "You are already in a run."); return; }
        Party party = parties.getParty(p);
        Instance run = new Instance(party == null ? new LinkedHashSet<>(Set.of(p.getUniqueId())) : new LinkedHashSet<>(party.members));
        instances.runs.add(run);
        latest = run;
        run.spawn("entrance", 2);
        run.getOnlinePlayers().forEach(m -> tell(m, "Entering " + run.getDungeon().getName() + "."));
    }

    static NamespacedKey key(String name) { return new NamespacedKey("dungeonforge", name); }

    /** Console lines that move the latest run on. */
    void run(CommandSender sender, String[] args) {
        Instance r = latest;
        if (r == null || r.state == State.ENDED || args.length == 0) { tell(sender, "No run."); return; }
        switch (args[0]) {
            case "clear" -> {
                String room = args.length > 1 ? args[1] : r.rooms.get(r.room).id;
                r.enemies.getOrDefault(room, List.of()).forEach(e -> e.setHealth(0));
                r.cleared.add(room);
                if (r.rooms.get(r.room).id.equals(room) && r.room < r.rooms.size() - 1) { r.room++; if (r.room < r.rooms.size() - 1) r.spawn(r.rooms.get(r.room).id, 1); }
            }
            case "boss" -> {
                r.state = State.BOSS_FIGHT;
                Player anchor = r.getOnlinePlayers().get(0);
                Location at = anchor.getLocation().add(0, 0, 6);
                r.boss = anchor.getWorld().spawn(at, Zombie.class, z -> {
                    z.setCustomName("§6Ember Lord");
                    z.getAttribute(Attribute.MAX_HEALTH).setBaseValue(200);
                    z.setHealth(200);
                    PersistentDataContainer d = z.getPersistentDataContainer();
                    d.set(key("encounter_phase"), PersistentDataType.INTEGER, 1);
                    d.set(key("encounter_phases"), PersistentDataType.INTEGER, 2);
                    d.set(key("encounter_element"), PersistentDataType.STRING, "sun");
                    d.set(key("encounter_thresholds"), PersistentDataType.LIST.doubles(), List.of(0.5));
                });
            }
            case "phase" -> { r.phase = Integer.parseInt(args[1]); r.boss.getPersistentDataContainer().set(key("encounter_phase"), PersistentDataType.INTEGER, r.phase); }
            case "cast" -> {
                PersistentDataContainer d = r.boss.getPersistentDataContainer();
                d.set(key("encounter_attack"), PersistentDataType.STRING, args[1]);
                d.set(key("encounter_cast_seconds"), PersistentDataType.DOUBLE, Double.parseDouble(args[2]));
                d.set(key("encounter_cast_progress"), PersistentDataType.DOUBLE, Double.parseDouble(args[3]));
                d.set(key("encounter_hint"), PersistentDataType.STRING, args.length > 4 ? String.join(" ", Arrays.copyOfRange(args, 4, args.length)) : "");
            }
            case "secret" -> r.secrets.merge(Bukkit.getPlayerExact(args[1]).getUniqueId(), 1, Integer::sum);
            case "death" -> r.deaths++;
            case "end" -> {
                r.state = State.ENDED;
                if (r.boss != null) r.boss.remove();
                Bukkit.getPluginManager().callEvent(new DungeonForgeRunEndEvent(r, args.length > 1 && args[1].equals("success")));
                instances.runs.remove(r);
            }
            default -> { tell(sender, "Unknown: " + args[0]); return; }
        }
        tell(sender, "Run " + r.state + ", room " + r.rooms.get(r.room).id);
    }
}
