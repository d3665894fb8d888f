/* Stand-in for the ForgeClasses plugin (outside code that can't be had), which ForgeHUD reaches by
 * reflection: its own two classes, each player's selection, level and XP per class, a resource that
 * refills, a loadout of ability keys per hotbar slot, ability names and cooldowns, and the command
 * forgeclass (select a class, pick abilities, open its tree, cast the held slot's ability). Every
 * object handed out is public with the public methods ForgeClassesBridge calls. In memory only.
 * `forgeclass fault on|off` makes its accessors throw, as a provider that breaks would. Started
 * with --with forgeclasses, before ForgeHUD. */
package stubs.forgeclasses;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

public class ForgeClassesPlugin extends JavaPlugin implements TabExecutor {
    public record FClass(String id, String displayName, String resourceName, String resourceType, double max, List<String> abilities) {}
    public record Ability(String key, String displayName, int cooldownTicks, double cost) {}

    /** One player's state: selection, level and XP by class, resource, loadout, cooldown ends (ticks). */
    static final class State {
        String selected;
        final Map<String, int[]> progress = new HashMap<>();
        double resource;
        List<String> loadout = new ArrayList<>();
        final Map<String, Long> readyAt = new HashMap<>();
        int[] progress(String id) { return progress.computeIfAbsent(id, k -> new int[] {1, 0}); }
    }

    final Map<String, FClass> classes = new HashMap<>();
    final Map<String, Ability> abilities = new HashMap<>();
    final Map<UUID, State> states = new HashMap<>();
    long tick;
    boolean fault;

    final Classes playerClasses = new Classes();
    final Resources resources = new Resources();
    final Loadouts loadouts = new Loadouts();
    final Progression progression = new Progression();
    final Hotbar abilityHotbar = new Hotbar();
    final Abilities abilityRegistry = new Abilities();
    final Cooldowns cooldowns = new Cooldowns();

    @Override public void onEnable() {
        add(new FClass("pyromancer", "Pyromancer", "Mana", "MANA", 100, List.of("fireball", "flame_wall", "meteor")),
                new Ability("fireball", "Fireball", 60, 20), new Ability("flame_wall", "Flame Wall", 160, 30), new Ability("meteor", "Meteor", 400, 50));
        add(new FClass("ranger", "Ranger", "Focus", "FOCUS", 80, List.of("power_shot", "volley", "snare")),
                new Ability("power_shot", "Power Shot", 80, 15), new Ability("volley", "Volley", 200, 30), new Ability("snare", "Snare Trap", 240, 20));
        getCommand("forgeclass").setExecutor(this);
        // One tick clock for cooldowns; the resource refills 5 a second.
        Bukkit.getScheduler().runTaskTimer(this, () -> {
            tick++;
            if (tick % 20 == 0) for (State s : states.values()) if (s.selected != null) s.resource = Math.min(classes.get(s.selected).max(), s.resource + 5);
        }, 1L, 1L);
    }
    void add(FClass cls, Ability... list) { classes.put(cls.id(), cls); for (Ability a : list) abilities.put(a.key(), a); }
    State state(Player p) { return states.computeIfAbsent(p.getUniqueId(), k -> new State()); }
    FClass selected(Player p) { State s = states.get(p.getUniqueId()); return s == null || s.selected == null ? null : classes.get(s.selected); }
    void check() { if (fault) throw new IllegalStateException("ForgeClasses registry unavailable"); }

    // The accessors ForgeHUD calls.
    public Classes playerClasses() { check(); return playerClasses; }
    public Resources resources() { check(); return resources; }
    public Loadouts loadouts() { check(); return loadouts; }
    public Progression progression() { check(); return progression; }
    public Hotbar abilityHotbar() { check(); return abilityHotbar; }
    public Abilities abilities() { check(); return abilityRegistry; }
    public Cooldowns cooldowns() { check(); return cooldowns; }

    public final class Classes {
        public FClass selectedClass(Player p) { return selected(p); }
        public Data data(Player p) { return new Data(state(p)); }
    }
    public static final class Data {
        final State state;
        Data(State state) { this.state = state; }
        public int level(String classId) { return state.progress(classId)[0]; }
        public double xp(String classId) { return state.progress(classId)[1]; }
    }
    public final class Resources {
        public double current(Player p) { return selected(p) == null ? 0 : state(p).resource; }
        public double max(Player p) { return selected(p) == null ? 0 : selected(p).max(); }
        public String resourceName(Player p) { return selected(p) == null ? "" : selected(p).resourceName(); }
        public String resourceType(Player p) { return selected(p) == null ? "" : selected(p).resourceType(); }
    }
    public final class Loadouts {
        public List<String> equipped(Player p) { return List.copyOf(state(p).loadout); }
    }
    public static final class Progression {
        public int xpRequired(int level) { return 100 * level; }
    }
    public final class Hotbar {
        public boolean isActive(Player p) { return selected(p) != null; }
    }
    public final class Abilities {
        public Optional<Ability> getAbility(String key) { return Optional.ofNullable(abilities.get(key)); }
    }
    public final class Cooldowns {
        public double remainingSeconds(Player p, String key) { return Math.max(0, state(p).readyAt.getOrDefault(key, 0L) - tick) / 20.0; }
    }

    @Override public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        String sub = args.length == 0 ? "" : args[0].toLowerCase();
        if (sub.equals("fault") && sender.isOp()) {
            fault = args.length < 2 || !args[1].equalsIgnoreCase("off");
            sender.sendMessage("ForgeClasses fault " + (fault ? "on" : "off"));
            return true;
        }
        if (!(sender instanceof Player p)) { sender.sendMessage("Players only."); return true; }
        FClass cls = selected(p);
        State s = state(p);
        if (sub.isEmpty()) { sender.sendMessage("ForgeClasses: " + String.join(", ", classes.keySet()) + " | /forgeclass select|pick|tree|cast"); return true; }
        if (classes.containsKey(sub) || sub.equals("select") && args.length > 1 && classes.containsKey(args[1].toLowerCase())) {
            FClass pick = classes.get(classes.containsKey(sub) ? sub : args[1].toLowerCase());
            s.selected = pick.id();
            s.resource = pick.max();
            s.loadout = new ArrayList<>(pick.abilities());
            p.sendMessage("You are now a " + pick.displayName() + " (level " + s.progress(pick.id())[0] + ").");
            return true;
        }
        if (cls == null) { p.sendMessage("Select a class first: /forgeclass select <class>."); return true; }
        switch (sub) {
            case "pick" -> {
                int slot = args.length > 2 ? parse(args[1]) : -1;
                if (slot < 1 || slot > 9 || !cls.abilities().contains(args[2])) { p.sendMessage("Usage: /forgeclass pick <1-9> <" + String.join("|", cls.abilities()) + ">"); return true; }
                while (s.loadout.size() < slot) s.loadout.add("");
                s.loadout.set(slot - 1, args[2]);
                p.sendMessage(abilities.get(args[2]).displayName() + " set on slot " + slot + ".");
            }
            case "tree" -> {
                Inventory tree = Bukkit.createInventory(null, 9, cls.displayName() + " Tree");
                for (int i = 0; i < cls.abilities().size(); i++) {
                    Ability a = abilities.get(cls.abilities().get(i));
                    ItemStack icon = new ItemStack(Material.BOOK);
                    ItemMeta meta = icon.getItemMeta();
                    meta.setDisplayName(a.displayName());
                    meta.setLore(List.of("Cooldown " + a.cooldownTicks() / 20.0 + "s, cost " + (int) a.cost()));
                    icon.setItemMeta(meta);
                    tree.setItem(i, icon);
                }
                p.openInventory(tree);
            }
            case "cast" -> {
                int held = p.getInventory().getHeldItemSlot();
                Ability a = held < s.loadout.size() ? abilities.get(s.loadout.get(held)) : null;
                if (a == null) { p.sendMessage("No ability on this slot."); return true; }
                if (s.readyAt.getOrDefault(a.key(), 0L) > tick || s.resource < a.cost()) { p.sendMessage(a.displayName() + " is not ready."); return true; }
                s.resource -= a.cost();
                s.readyAt.put(a.key(), tick + a.cooldownTicks());
                int[] pr = s.progress(cls.id());
                pr[1] += 40;
                if (pr[1] >= progression.xpRequired(pr[0])) { pr[1] -= progression.xpRequired(pr[0]); pr[0]++; }
                p.sendMessage("You cast " + a.displayName() + ".");
            }
            default -> p.sendMessage("Unknown class or action: " + sub);
        }
        return true;
    }
    static int parse(String s) { try { return Integer.parseInt(s); } catch (NumberFormatException e) { return -1; } }

    @Override public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        List<String> out = new ArrayList<>();
        FClass cls = sender instanceof Player p ? selected(p) : null;
        if (args.length == 1) { out.addAll(List.of("select", "pick", "tree", "cast")); out.addAll(classes.keySet()); }
        else if (args.length == 2 && args[0].equalsIgnoreCase("select")) out.addAll(classes.keySet());
        else if (args.length == 2 && args[0].equalsIgnoreCase("pick")) for (int i = 1; i <= 9; i++) out.add(String.valueOf(i));
        else if (args.length == 3 && args[0].equalsIgnoreCase("pick") && cls != null) out.addAll(cls.abilities());
        String last = args.length == 0 ? "" : args[args.length - 1];
        return out.stream().filter(o -> o.startsWith(last)).sorted().toList();
    }
}
