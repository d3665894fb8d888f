/* The stand-in server: does for a plugin what Paper does and no more. It reads plugin.yml from the
 * classpath, creates the main class, gives it a data folder under run/, registers its commands and
 * permissions, enables it, ticks only when told, and reads console lines (see the README) that join
 * players and act for them by firing the events Paper would fire. Like Paper's user cache, it keeps
 * the UUID and name of every player who joined in the run folder (usercache.json) across restarts. */
package stubs.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.title.Title;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.attribute.Attribute;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.Cancellable;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.*;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

public class StandInServer extends Server {
    final StandInWorld world = new StandInWorld();
    final Map<String, String> permissionDefaults = new LinkedHashMap<>();
    /** Every log line and console output since start, for tests to read. */
    public final List<String> log = new ArrayList<>();
    private final StringBuilder out = new StringBuilder();
    private final File runDir, userCache;
    /** UUID -> name of every player who ever joined, as usercache.json holds them. */
    private final Map<String, String> users = new LinkedHashMap<>();
    private List<Entity> listed = List.of();
    final GameClients clients;

    public StandInServer(File runDir) {
        super(new Console());
        this.runDir = runDir;
        userCache = new File(runDir, "usercache.json");
        try { if (userCache.exists()) users.putAll(new com.google.gson.Gson().fromJson(Files.readString(userCache.toPath()), new com.google.gson.reflect.TypeToken<Map<String, String>>() {})); }
        catch (IOException e) { throw new UncheckedIOException(e); }
        users.forEach((id, name) -> remember(UUID.fromString(id), name));
        clients = new GameClients(this, runDir);
        ((Console) getConsoleSender()).server = this;
        Bukkit.setServer(this);
        addWorld(world);
        Logger root = Logger.getLogger("");
        for (Handler h : root.getHandlers()) root.removeHandler(h);
        root.addHandler(new Handler() {
            @Override public void publish(LogRecord r) {
                String line = "[" + r.getLevel() + "] [" + r.getLoggerName() + "] " + r.getMessage();
                if (r.getThrown() != null) { java.io.StringWriter w = new java.io.StringWriter(); r.getThrown().printStackTrace(new java.io.PrintWriter(w)); line += "\n" + w; }
                print(line);
            }
            @Override public void flush() {}
            @Override public void close() {}
        });
    }

    static final class Console implements CommandSender {
        StandInServer server;
        @Override public void sendMessage(String message) { server.print("[console] " + message); }
        @Override public boolean hasPermission(String permission) { return true; }
        @Override public String getName() { return "CONSOLE"; }
        @Override public boolean isOp() { return true; }
    }

    void print(String line) { log.add(line); out.append(line).append('\n'); }

    /** Ops have every permission; others those whose plugin.yml default is true (or not op). */
    boolean hasPermission(StandInPlayer p, String permission) {
        // Unlike Bukkit, where an op lacks a permission whose default is not op, an op passes
        // every check here.
        if (p.op) return true;
        String def = permissionDefaults.get(permission.toLowerCase(Locale.ROOT));
        return def != null && (def.equals("true") || def.equals("not op"));
    }

    /** Loads and enables the plugin whose plugin.yml is at this classpath path. */
    public JavaPlugin load(String pluginYml) throws Exception {
        Map<?, ?> desc = describe(pluginYml);
        if (desc == null) throw new IllegalArgumentException("No " + pluginYml + " on the classpath; build first");
        String name = (String) desc.get("name");
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) desc.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(name, this, new File(runDir, "plugins/" + name), pluginYml.substring(0, pluginYml.length() - "plugin.yml".length()));
        plugin.getDataFolder().mkdirs();
        if (desc.get("commands") instanceof Map<?, ?> commands) commands.forEach((c, v) -> {
            Map<?, ?> def = v instanceof Map<?, ?> m ? m : Map.of();
            PluginCommand command = new PluginCommand(String.valueOf(c), plugin);
            command.setPermission((String) def.get("permission"));
            command.setUsage(def.get("usage") == null ? "" : String.valueOf(def.get("usage")));
            addCommand(command);
        });
        if (desc.get("permissions") instanceof Map<?, ?> perms) perms.forEach((p, v) -> permissionDefaults.put(String.valueOf(p).toLowerCase(Locale.ROOT),
                String.valueOf(v instanceof Map<?, ?> m && m.get("default") != null ? m.get("default") : "op").toLowerCase(Locale.ROOT)));
        getPluginManager().addPlugin(plugin);
        // Each plugin loads and enables before the next one loads; Paper calls onLoad on every
        // plugin first and enables them afterwards.
        plugin.onLoad();
        plugin.setEnabled(true);
        print("Enabled " + name + (plugin.isEnabled() ? "" : " FAILED"));
        return plugin;
    }

    /** A plugin.yml from the classpath read as a plain map, as Bukkit reads it (permission names hold dots); null if absent. */
    static Map<?, ?> describe(String pluginYml) {
        InputStream in = StandInServer.class.getClassLoader().getResourceAsStream(pluginYml);
        return in == null ? null : new org.yaml.snakeyaml.Yaml().load(new InputStreamReader(in, StandardCharsets.UTF_8));
    }

    public void stop() {
        org.bukkit.plugin.Plugin[] plugins = getPluginManager().getPlugins();
        for (int i = plugins.length - 1; i >= 0; i--) ((JavaPlugin) plugins[i]).setEnabled(false);
    }

    public void tick() {
        // Only scheduled tasks, jump landings and the clients run on a tick here; Paper also ticks
        // every entity.
        getScheduler().tick();
        for (Player p : getOnlinePlayers()) if (p instanceof StandInPlayer s && s.airTicks > 0 && --s.airTicks == 0) {
            Location l = s.getLocation(); l.setY(StandInWorld.GROUND); s.teleport(l);
        }
        clients.tick();
    }

    StandInPlayer player(String name) {
        Player p = getPlayerExact(name);
        if (p == null) throw new IllegalArgumentException("No player " + name);
        return (StandInPlayer) p;
    }

    /** A player by name, an entity by #index of the last listing, custom name or type (the nearest to the first player). */
    Entity find(String what) {
        if (what.startsWith("#")) return listed.get(Integer.parseInt(what.substring(1)));
        Player p = getPlayerExact(what);
        if (p != null) return p;
        Location from = anchor();
        Entity best = null;
        for (Entity e : world.getEntities()) {
            String n = e.getCustomName() == null ? "" : org.bukkit.ChatColor.stripColor(e.getCustomName()).toLowerCase(Locale.ROOT);
            if (!(n.startsWith(what.toLowerCase(Locale.ROOT)) || e.getType().name().equalsIgnoreCase(what))) continue;
            if (best == null || e.getLocation().distanceSquared(from) < best.getLocation().distanceSquared(from)) best = e;
        }
        if (best == null) throw new IllegalArgumentException("No entity " + what);
        return best;
    }
    Location anchor() { return getOnlinePlayers().isEmpty() ? world.getSpawnLocation() : getOnlinePlayers().iterator().next().getLocation(); }

    static String text(byte[] bytes) {
        String s = new String(bytes, StandardCharsets.UTF_8);
        return s.chars().allMatch(c -> c >= 0x20 && c != 0xFFFD || c == '\n') ? s : "hex:" + HexFormat.of().formatHex(bytes);
    }
    static byte[] bytes(String text) { return text.startsWith("hex:") ? HexFormat.of().parseHex(text.substring(4)) : text.getBytes(StandardCharsets.UTF_8); }

    <T extends Event> T fire(T event) { getPluginManager().callEvent(event); return event; }
    static boolean cancelled(Event e) { return e instanceof Cancellable c && c.isCancelled(); }

    /** Runs one console line and returns what it printed. */
    public String run(String line) {
        out.setLength(0);
        try { exec(line.trim()); }
        catch (RuntimeException e) { print("error: " + e.getMessage()); }
        return out.toString();
    }

    private void exec(String line) {
        if (line.isEmpty() || line.startsWith("#")) return;
        String[] w = line.split(" +");
        if (line.startsWith("/")) { dispatchCommand(getConsoleSender(), line.substring(1)); return; }
        switch (w[0]) {
            case "join" -> { StandInPlayer p = join(w[1], Arrays.asList(w).contains("op")); if (Arrays.asList(w).contains("client")) clients.join(p); }
            case "quit" -> { StandInPlayer p = player(w[1]); clients.quit(p); fire(new PlayerQuitEvent(p)); p.online = false; world.entities.remove(p); removePlayer(p); }
            case "tick" -> { int n = w.length > 1 ? Integer.parseInt(w[1]) : 1; for (int i = 0; i < n; i++) tick(); }
            case "spawn" -> spawn(w[1], w.length > 2 ? String.join(" ", Arrays.copyOfRange(w, 2, w.length)) : null);
            case "entities" -> entities(w.length > 1 ? Double.parseDouble(w[1]) : 16);
            case "tag" -> { Entity e = find(w[1]); e.addScoreboardTag(w[2]); print("tagged " + ((StandInEntity) e).describe()); }
            case "kill" -> kill(find(line.substring(5).trim()));
            default -> {
                if (w.length > 2 && w[1].equals("attack") && getPlayerExact(w[0]) == null) attack((LivingEntity) find(w[0]), find(line.substring(line.indexOf(" attack ") + 8).trim()));
                else if (w.length > 2 && w[1].equals("target") && getPlayerExact(w[0]) == null) target(find(w[0]), find(line.substring(line.indexOf(" target ") + 8).trim()));
                else act(player(w[0]), w.length > 1 ? w[1] : "show", line.substring(line.indexOf(' ') + 1), w);
            }
        }
    }

    StandInPlayer join(String name, boolean op) {
        Location at = world.getSpawnLocation().add(getOnlinePlayers().size() * 2, 0, 0);
        // A player who quit comes back as Paper loads their saved data (inventory, persistent data).
        StandInPlayer p = getOfflinePlayer(StandInPlayer.id(name)) instanceof StandInPlayer s && !s.online ? s.rejoin(at) : new StandInPlayer(this, name, op, at);
        world.add(p);
        addPlayer(p);
        // The cache is written as a plain UUID-to-name object, unlike Paper's usercache.json,
        // which is a list of entries holding name, uuid and expiry.
        if (users.put(p.getUniqueId().toString(), name) == null) try { Files.writeString(userCache.toPath(), new com.google.gson.Gson().toJson(users)); } catch (IOException e) { throw new UncheckedIOException(e); }
        // Only the join event fires here; Paper fires the login events before it.
        fire(new PlayerJoinEvent(p));
        print(name + " joined");
        return p;
    }

    void spawn(String type, String name) {
        Location at = anchor();
        Location l = at.clone().add(at.getDirection().setY(0).normalize().multiply(3));
        l.setY(StandInWorld.GROUND);
        l.setDirection(at.toVector().subtract(l.toVector()));
        var make = StandInWorld.maker(type);
        if (make == null) throw new IllegalArgumentException("Unknown type " + type);
        StandInEntity e = world.add(make.apply(l));
        if (name != null) e.setCustomName(name);
        print("spawned " + e.describe());
    }

    void entities(double radius) {
        listed = new ArrayList<>(world.getNearbyEntities(anchor(), radius, radius, radius));
        for (int i = 0; i < listed.size(); i++) print("#" + i + " " + ((StandInEntity) listed.get(i)).describe() + " at " + listed.get(i).getLocation() + " yaw " + Math.round(listed.get(i).getLocation().getYaw()));
        if (listed.isEmpty()) print("no entities");
    }

    private void act(StandInPlayer p, String verb, String rest, String[] w) {
        String arg = rest.contains(" ") ? rest.substring(rest.indexOf(' ') + 1) : "";
        if (verb.startsWith("/")) { dispatchCommand(p, rest.substring(1)); return; }
        switch (verb) {
            case "show" -> show(p);
            case "press", "release", "screen", "hud", "screenshot", "drag", "scroll", "button", "armor", "reload" -> clients.command(p, Arrays.copyOfRange(w, 1, w.length));
            case "tab" -> { String[] c = arg.substring(1).split(" ", -1); PluginCommand pc = getPluginCommand(c[0]); print(pc == null ? "no command" : String.join(" ", pc.tabComplete(p, c[0], Arrays.copyOfRange(c, 1, c.length)))); }
            case "click" -> { if (w.length > 3 && w[3].matches("-?[0-9.]+")) clients.command(p, Arrays.copyOfRange(w, 1, w.length)); else click(p, Integer.parseInt(w[2]), w.length > 3 ? ClickType.valueOf(w[3].toUpperCase(Locale.ROOT)) : ClickType.LEFT); }
            case "close" -> p.closeInventory();
            case "open" -> p.openInventory(new org.bukkit.inventory.Inventory(null, org.bukkit.event.inventory.InventoryType.CHEST, 27, net.kyori.adventure.text.Component.text("Chest")));
            case "key" -> { int slot = Integer.parseInt(w[2]) - 1; if (slot != p.inventory.getHeldItemSlot() && !cancelled(fire(new PlayerItemHeldEvent(p, p.inventory.getHeldItemSlot(), slot)))) p.inventory.setHeldItemSlot(slot); }
            case "swap" -> { if (!cancelled(fire(new PlayerSwapHandItemsEvent(p)))) { ItemStack m = p.inventory.getItem(EquipmentSlot.HAND); p.inventory.setItem(EquipmentSlot.HAND, p.inventory.getItem(EquipmentSlot.OFF_HAND)); p.inventory.setItem(EquipmentSlot.OFF_HAND, m); } }
            case "sneak" -> p.sneaking = !w[2].equals("off");
            case "jump" -> jump(p);
            case "use" -> fire(new PlayerInteractEvent(p, Action.RIGHT_CLICK_AIR, held(p), EquipmentSlot.HAND));
            case "drop" -> drop(p);
            case "attack" -> attack(p, find(arg));
            case "shoot" -> shoot(p, find(arg));
            case "die" -> { if (!p.isDead()) p.die(); }
            // The player is moved before the event and the event's respawn location goes unused;
            // Paper fires the event first and sends the player where it says.
            case "respawn" -> { p.dead = false; p.health = p.getAttribute(Attribute.MAX_HEALTH).getValue(); p.teleport(world.getSpawnLocation()); fire(new PlayerRespawnEvent(p)); }
            // Walking and looking teleport without a PlayerMoveEvent, which Paper fires whenever a
            // player moves.
            case "walk" -> { Location l = p.getLocation(); p.teleport(l.add(l.getDirection().setY(0).normalize().multiply(Double.parseDouble(w[2])))); }
            case "look" -> { Location l = p.getLocation(); Entity t = find(arg); l.setDirection(t.getLocation().add(0, t.getHeight() / 2, 0).toVector().subtract(p.getEyeLocation().toVector())); p.teleport(l); }
            case "send" -> getMessenger().dispatchIncomingMessage(p, w[2], bytes(rest.substring(rest.indexOf(w[2]) + w[2].length()).trim()));
            case "drink" -> { ItemStack h = held(p); if (h != null && !cancelled(fire(new PlayerItemConsumeEvent(p, h)))) take(p); }
            case "swing" -> fire(new PlayerAnimationEvent(p));
            case "place" -> { ItemStack h = held(p); if (h == null || !h.getType().isBlock()) print("nothing placed: not a block"); else if (!cancelled(fire(new BlockPlaceEvent(p, h)))) { take(p); print("placed " + h.getType()); } }
            case "wear" -> wear(p, EquipmentSlot.valueOf(w[2].toUpperCase(Locale.ROOT)), w.length > 3 ? w[3] : null);
            case "hold" -> { int from = Integer.parseInt(w[2]), at = p.inventory.getHeldItemSlot(); ItemStack a = p.inventory.getItem(from); p.inventory.setItem(from, p.inventory.getItem(at)); p.inventory.setItem(at, a); }
            case "pack" -> {
                UUID id = w.length > 3 ? UUID.fromString(w[3]) : p.packs.isEmpty() ? UUID.nameUUIDFromBytes("forgehud-pack".getBytes()) : UUID.fromString(p.packs.get(p.packs.size() - 1).split(" ")[0]);
                fire(new PlayerResourcePackStatusEvent(p, id, switch (w[2]) { case "loaded" -> PlayerResourcePackStatusEvent.Status.SUCCESSFULLY_LOADED; case "declined" -> PlayerResourcePackStatusEvent.Status.DECLINED; case "failed" -> PlayerResourcePackStatusEvent.Status.FAILED_DOWNLOAD; default -> PlayerResourcePackStatusEvent.Status.valueOf(w[2].toUpperCase(Locale.ROOT)); }));
            }
            default -> throw new IllegalArgumentException("Unknown action " + verb);
        }
    }

    static ItemStack held(StandInPlayer p) { return p.inventory.getItem(p.inventory.getHeldItemSlot()); }
    static void take(StandInPlayer p) { ItemStack h = held(p); if (h.getAmount() > 1) h.setAmount(h.getAmount() - 1); else p.inventory.setItem(p.inventory.getHeldItemSlot(), null); }

    void click(StandInPlayer p, int slot, ClickType type) {
        InventoryClickEvent e = fire(new InventoryClickEvent(p.view, slot, type, -1));
        if (!e.isCancelled()) print("click not cancelled: slot " + slot);
    }

    /** Up into the air; with flight allowed this is the double jump that Paper reports as a flight toggle. */
    void jump(StandInPlayer p) {
        // No jump or move event fires here, unlike Paper; the player simply rises 1.25 above the
        // ground for 10 ticks.
        if (p.airTicks == 0) { Location l = p.getLocation(); l.setY(StandInWorld.GROUND + 1.25); p.teleport(l); p.airTicks = 10; return; }
        if (p.allowFlight) fire(new PlayerToggleFlightEvent(p));
    }

    void drop(StandInPlayer p) {
        ItemStack h = held(p);
        if (h == null) return;
        var item = new StandInEntity.StandInItem(p.getLocation(), h);
        if (cancelled(fire(new PlayerDropItemEvent(p, item)))) return;
        p.inventory.setItem(p.inventory.getHeldItemSlot(), null);
        world.add(item);
    }

    /** A melee hit for the attacker's attack damage (which counts its main-hand item's modifiers). */
    void attack(LivingEntity p, Entity target) {
        // The hit is the bare attribute value; in the game the attack cooldown would scale it, and
        // critical hits and enchantments would add to it.
        hit(p.getName() + " attacked ", new EntityDamageByEntityEvent(p, target, EntityDamageEvent.DamageCause.ENTITY_ATTACK, p.getAttribute(Attribute.ATTACK_DAMAGE).getValue()));
    }

    /** Deals the damage event's hit (through a living target's damage path) and prints its outcome. */
    void hit(String who, EntityDamageByEntityEvent e) {
        if (e.getEntity() instanceof StandInEntity.Living l) l.hurt(e); else fire(e);
        print(who + ((StandInEntity) e.getEntity()).describe() + (e.isCancelled() ? " (cancelled)" : " for " + StandInEntity.one(e.getFinalDamage())));
    }

    /** As /kill does: damage of cause KILL that no health survives (a plugin may cancel it); other entities are removed. */
    void kill(Entity e) {
        if (e instanceof StandInEntity.Living l) l.hurt(new EntityDamageEvent(l, EntityDamageEvent.DamageCause.KILL, Float.MAX_VALUE)); else e.remove();
        print("killed " + ((StandInEntity) e).describe());
    }

    /** A mob picks its target (EntityTargetLivingEntityEvent); a plugin may cancel it. */
    void target(Entity source, Entity target) {
        boolean cancelled = cancelled(fire(new org.bukkit.event.entity.EntityTargetLivingEntityEvent(source, (LivingEntity) target)));
        if (!cancelled && source instanceof org.bukkit.entity.Mob m) m.setTarget((LivingEntity) target);
        print(((StandInEntity) source).describe() + " targets " + ((StandInEntity) target).describe() + (cancelled ? " (cancelled)" : ""));
    }

    /** An arrow the player shoots hits the target for 6 (EntityDamageByEntityEvent, cause PROJECTILE). */
    void shoot(StandInPlayer p, Entity target) {
        // The arrow never enters the world and hits for a fixed 6, where an arrow's damage in the
        // game depends on its speed.
        hit(p.getName() + " shot ", new EntityDamageByEntityEvent(new StandInArrow(p.getLocation(), p), target, EntityDamageEvent.DamageCause.PROJECTILE, 6));
    }

    void wear(StandInPlayer p, EquipmentSlot slot, String from) {
        if ("off".equals(from)) { ItemStack worn = p.inventory.getItem(slot); if (!worn.isEmpty()) { p.inventory.setItem(slot, null); p.inventory.addItem(worn); } return; }
        int index = from != null ? Integer.parseInt(from) : -1;
        if (index < 0) for (int i = 0; i < 36 && index < 0; i++) {
            ItemStack it = p.inventory.getItem(i);
            if (it != null && it.hasData(io.papermc.paper.datacomponent.DataComponentTypes.EQUIPPABLE) && ((io.papermc.paper.datacomponent.item.Equippable) it.getData(io.papermc.paper.datacomponent.DataComponentTypes.EQUIPPABLE)).slot() == slot) index = i;
        }
        if (index < 0) throw new IllegalArgumentException("Nothing to wear on " + slot);
        ItemStack it = p.inventory.getItem(index), worn = p.inventory.getItem(slot);
        p.inventory.setItem(index, worn.isEmpty() ? null : worn);
        p.inventory.setItem(slot, it);
    }

    static String item(ItemStack i) {
        ItemMeta m = i.getItemMeta();
        String name = m != null && m.getDisplayName() != null ? org.bukkit.ChatColor.stripColor(m.getDisplayName()) : i.getType().name();
        String lore = m != null && m.hasLore() ? " | " + org.bukkit.ChatColor.stripColor(String.join(" | ", m.getLore())) : "";
        return (i.getAmount() > 1 ? i.getAmount() + "x " : "") + name + lore;
    }

    void show(StandInPlayer p) {
        for (String c : p.chat) print("chat: " + org.bukkit.ChatColor.stripColor(c));
        p.chat.clear();
        print("actionbar: " + StandInPlayer.plain(p.actionBar));
        print("health: " + StandInEntity.one(p.health) + "/" + StandInEntity.one(p.getAttribute(Attribute.MAX_HEALTH).getValue()) + (p.effects.isEmpty() ? "" : " effects:" + p.effects.values().stream().map(e -> " " + e.getType() + " " + (e.getAmplifier() + 1) + " " + e.getDuration() / 20 + "s").collect(java.util.stream.Collectors.joining(","))));
        if (p.title != null) print("title: " + org.bukkit.ChatColor.stripColor(StandInPlayer.plain(p.title.title())) + " / " + org.bukkit.ChatColor.stripColor(StandInPlayer.plain(p.title.subtitle())));
        for (BossBar b : p.bars) print("bossbar: " + org.bukkit.ChatColor.stripColor(StandInPlayer.plain(b.name())) + " " + StandInEntity.one(b.progress() * 100) + "% " + b.color());
        for (String m : p.messages) print("message: " + m);
        p.messages.clear();
        for (String pack : p.packs) print("pack offered: " + pack);
        if (!p.particles.isEmpty()) print("particles: " + p.particles);
        p.particles.clear();
        if (p.view.getTopInventory().getType() != org.bukkit.event.inventory.InventoryType.CRAFTING) {
            print("inventory: " + org.bukkit.ChatColor.stripColor(StandInPlayer.plain(p.view.getTopInventory().title())));
            for (int i = 0; i < p.view.getTopInventory().getSize(); i++) { ItemStack it = p.view.getTopInventory().getItem(i); if (it != null && !it.isEmpty()) print("  " + i + ": " + item(it)); }
        }
        StringBuilder bar = new StringBuilder("hotbar (held " + p.inventory.getHeldItemSlot() + "):");
        for (int i = 0; i < 9; i++) { ItemStack it = p.inventory.getItem(i); if (it != null) bar.append(" [").append(i).append("] ").append(item(it)); }
        print(bar.toString());
        for (EquipmentSlot s : List.of(EquipmentSlot.OFF_HAND, EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET)) {
            ItemStack it = p.inventory.getItem(s);
            if (!it.isEmpty()) print(s.name().toLowerCase(Locale.ROOT) + ": " + item(it));
        }
    }

    /** plugin.yml paths in load order: the stand-ins named by --with first, those that depend on ForgeHUD after it. */
    public static List<String> order(String[] args) {
        List<String> before = new ArrayList<>(), after = new ArrayList<>();
        for (int i = 0; i < args.length; i++) if (args[i].equals("--with")) for (String s : args[++i].split(",")) {
            String yml = "stubs/" + s + "/plugin.yml";
            Map<?, ?> desc = describe(yml);
            if (desc == null) throw new IllegalArgumentException("No stand-in plugin " + s);
            (desc.get("depend") instanceof List<?> d && d.contains("ForgeHUD") ? after : before).add(yml);
        }
        before.add("plugin.yml");
        before.addAll(after);
        return before;
    }

    /** Starts the server with ForgeHUD (and the stand-in plugins named by --with) and reads console lines. */
    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File("run"));
        System.out.print(server.out);
        for (String yml : order(args)) { server.out.setLength(0); server.load(yml); System.out.print(server.out); }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) System.out.print(server.run(line));
        server.out.setLength(0);
        server.stop();
        System.out.print(server.out);
    }
}
