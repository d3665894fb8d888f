/*
 * Runs a class-and-skill framework on top of a shared HUD, resource pack and boss bars. onEnable
 * reads config, builds the helper objects (Fx, Hud, Talents, Parties, SkillControls, Armory and
 * the bridges), registers commands and listeners, prepares the resource pack and starts a one-tick
 * timer. That timer, tick, drives resource regen, HUD rendering, damage over time, freeze expiry,
 * training dummies and boss bars, all measured against the shared tick counter now. Per-player
 * class state lives in heroes, created on join, equip or register and dropped on quit, leave or
 * unregister; the class id is kept in the player's persistent data so it survives relogs. Skill
 * damage goes through cast, hit and dot, which set fx.context or the applying flag so power and
 * the melee listeners can tell the plugin's own damage from vanilla hits.
 */
package local.forgehud;

import com.sun.net.httpserver.HttpServer;

import io.papermc.paper.datacomponent.DataComponentTypes;
import io.papermc.paper.datacomponent.item.Equippable;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import local.forgehud.api.BossDisplay;
import local.forgehud.api.ForgeClass;
import local.forgehud.api.Hero;
import local.forgehud.api.ResourceSpec;
import local.forgehud.api.SkillDef;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Color;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabExecutor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Tameable;
import org.bukkit.entity.Villager;
import org.bukkit.entity.WanderingTrader;
import org.bukkit.entity.Zombie;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityTargetLivingEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.event.player.PlayerToggleFlightEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.EquipmentSlotGroup;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemRarity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * ForgeHUD: a shared resource HUD, boss bars and a class framework with hotbar skills.
 */
public final class ForgeCore extends JavaPlugin implements Listener, TabExecutor {

    /**
     * Read from config by readConfig; when true, every successful cast and every skill hit is
     * written to the log with a FORGE_CAST or FORGE_HIT prefix.
     */
    boolean debug;


    /**
     * False while the forgeClasses bridge has not been built yet, which onEnable does only near
     * its end; after that the bridge alone decides.
     */
    public boolean isClassHudDisplayed(Player player) {
        return forgeClasses != null && forgeClasses.owns(player);
    }

    /**
     * Same pattern as isClassHudDisplayed: false until the dungeonBosses bridge exists, then the
     * bridge's own ownership check decides.
     */
    public boolean isBossDisplayed(Player player, LivingEntity entity) {
        return dungeonBosses != null && dungeonBosses.owns(player, entity);
    }

    /**
     * Static access to the running plugin, set as the first step of onEnable; it returns null
     * before that.
     */
    public static ForgeCore get() {
        return instance;
    }

    /** The skill being cast and its hero, set as the fx context during a cast. */
    record SkillCtx(Hero hero, SkillDef skill) {
    }

    /**
     * Written once in onEnable and never cleared in onDisable.
     */
    static ForgeCore instance;
    VitalsBridge vitals;
    DungeonBossBridge dungeonBosses;
    DungeonHudBridge dungeonRuns;
    ForgeClassesBridge forgeClasses;
    /**
     * Keys under this plugin's namespace, built in onEnable before anything reads them. CLASS
     * holds the chosen class id, SAVED and SAVED_XP an older inventory and XP snapshot that
     * restoreLegacy puts back, ITEM the tag that marks class-owned items, and GEAR the class id
     * stamped on armor-set pieces.
     */
    NamespacedKey CLASS, SAVED, SAVED_XP, ITEM, GEAR;

    Fx fx;
    Hud hud;
    Talents talents;

    Parties parties;
    SkillControls controls;
    TreeBridge treeBridge;
    PartyBridge partyBridge;
    Armory armory;
    /**
     * Registered classes by id. The LinkedHashMap keeps registration order, which fixes the slot
     * each class gets in the class menu.
     */
    final Map<String, ForgeClass> classes = new LinkedHashMap<>();
    /**
     * Live state for players who are in a class. An entry exists only between equip, the delayed
     * join restore or register, and leave, quit or unregister.
     */
    final Map<UUID, Hero> heroes = new HashMap<>();
    /**
     * Players whose client reported the pack as loaded, or all players under pack.assume-loaded.
     * Members get the rendered action-bar HUD and widget boss bars; everyone else gets plain text
     * and vanilla bars.
     */
    final Set<UUID> packReady = new HashSet<>();
    /**
     * Players who hid their HUD with /hud; tick sends them no action bar at all.
     */
    final Set<UUID> hudOff = new HashSet<>();
    /**
     * Entity UUID mapped to the absolute tick its freeze ends. tick releases entries whose end is
     * already in the past, checking every 20 ticks.
     */
    final Map<UUID, Integer> frozen = new HashMap<>();
    /**
     * All three values are tick counts stored as doubles. A window resets once more than 100 ticks
     * pass since the last hit.
     */
    final Map<UUID, double[]> dummyDps = new HashMap<>();   // uuid -> {total, windowStart, lastHit}
    /**
     * perHalfSecond already includes the caster's power, captured when dot is called; damageScale
     * is applied again at every pulse. until is an absolute tick compared with now.
     */
    record Dot(UUID target, UUID source, double perHalfSecond, int until, Color color, String symbol) {}
    final List<Dot> dots = new ArrayList<>();
    /**
     * Tick counter advanced once per server tick by tick. Every cooldown, toast, note, freeze and
     * DoT expiry in this class is compared against it, so it restarts from 0 when the plugin
     * enables again.
     */
    int now;
    /**
     * applying is true only while this class itself calls damage(), so melee and specialMelee skip
     * those events. assumePack, sendPack and forcePack mirror the pack.* config keys.
     */
    boolean pvp, applying, assumePack, sendPack, forcePack;
    /**
     * Multiplies every skill hit and every DoT pulse; read from damage-scale in the config.
     */
    double damageScale;
    /**
     * SHA-1 of the pack bytes, sent with addResourcePack so the client can check its download.
     */
    byte[] packHash;
    String packUrl;
    HttpServer http;
    /**
     * Derived from a fixed name, so the id is the same on every start; packStatus matches incoming
     * status events against it.
     */
    UUID packId = UUID.nameUUIDFromBytes("forgehud-pack".getBytes());
    /**
     * Resolved lazily by emberhorn. emberhornLinked records that the lookup was tried, so a failed
     * lookup is not repeated on every hit.
     */
    Method emberhornHook;
    Plugin emberhorn;
    boolean emberhornLinked;

    /**
     * Startup order matters: the keys and config come first because every helper below reads them;
     * Rig definitions load before anything can call Rig.def; listeners and commands are registered
     * before the timer starts.
     */
    public void onEnable() {
        instance = this;
        CLASS = key("class");
        GEAR = key("gear");
        SAVED = key("saved_inventory");
        SAVED_XP = key("saved_xp");
        ITEM = key("item");
        // saveDefaultConfig writes config.yml only when it is missing; copyDefaults with
        // saveConfig then adds new default keys to an existing file before readConfig reloads it.
        saveDefaultConfig();
        getConfig().options().copyDefaults(true);
        saveConfig();
        readConfig();
        // Rig definitions are loaded here, before rig, dressDummy or the tick sweep can look one
        // up by id.
        Rig.load(this);
        fx = new Fx(this);
        hud = new Hud(this);
        talents = new Talents(this);
        parties = new Parties(this);
        controls = new SkillControls(this);
        treeBridge = new TreeBridge(this);
        partyBridge = new PartyBridge(this);
        armory = new Armory(this);
        getCommand("armory").setExecutor(armory);
        getCommand("armory").setTabCompleter(armory);
        arsenal = new Arsenal(this);
        getCommand("arsenal").setExecutor(arsenal);
        getCommand("arsenal").setTabCompleter(arsenal);
        Bukkit.getPluginManager().registerEvents(arsenal, this);
        ForgeCraftCollection collection = new ForgeCraftCollection(this);
        getCommand("collection").setExecutor(collection);
        getCommand("collection").setTabCompleter(collection);
        getCommand("fparty").setExecutor(parties);
        getCommand("fparty").setTabCompleter(parties);
        getCommand("skills").setExecutor(controls);
        getCommand("skills").setTabCompleter(controls);
        // Removes effect and minion entities left over from an earlier run before any new ones are
        // spawned.
        sweep();
        preparePack();
        Bukkit.getPluginManager().registerEvents(this, this);
        for (String name : List.of("class", "hud", "talents")) {
            PluginCommand command = Objects.requireNonNull(getCommand(name));
            command.setExecutor(this);
            command.setTabCompleter(this);
        }
        // Runs tick every server tick, starting one tick from now.
        Bukkit.getScheduler().runTaskTimer(this, this::tick, 1L, 1L);
        // These bridges are built after the timer is scheduled; the first tick runs no earlier
        // than the next server tick, and tick null-checks each bridge anyway.
        dungeonBosses = new DungeonBossBridge(this);
        dungeonRuns = new DungeonHudBridge(this);
        vitals = new VitalsBridge(this);
        forgeClasses = new ForgeClassesBridge(this);
        new DungeonProgressionBridge(this);
        // Players already online when the plugin enables get no join event, so under assume-loaded
        // they are marked ready here.
        if (assumePack) Bukkit.getOnlinePlayers().forEach(p -> packReady.add(p.getUniqueId()));
    }

    /**
     * Teardown runs in reverse of setup: boss bars are hidden from each player, heroes are saved
     * and unequipped, frozen mobs regain their AI, and plugin entities are swept before the pack
     * server stops.
     */
    public void onDisable() {
        if (dungeonBosses != null) dungeonBosses.close();
        for (Player player : Bukkit.getOnlinePlayers()) {
            for (BossBar bar : shownBars.getOrDefault(player.getUniqueId(), List.of()))
                player.hideBossBar(bar);
        }
        shownBars.clear();
        bossBars.clear();
        bosses.clear();
        if (parties != null) parties.close();
        if (armory != null) for (Player p : Bukkit.getOnlinePlayers()) armory.clear(p);
        // Iterates a copy so the heroes map may change during unequip. A RuntimeException from one
        // hero is swallowed so the remaining heroes are still saved and unequipped.
        for (Hero hero : new ArrayList<>(heroes.values())) {
            try { talents.save(hero); hero.cls.unequip(hero); } catch (RuntimeException ignored) {}
        }
        fx.clear();
        // Copies the key set because unfreeze removes entries from frozen while it runs; entities
        // that are no longer loaded are skipped.
        new ArrayList<>(frozen.keySet()).forEach(u -> { Entity e = Bukkit.getEntity(u); if (e != null) unfreeze(e); });
        // Second sweep removes the effect and minion entities created during this run, so none
        // outlive the plugin.
        sweep();
        if (http != null) http.stop(0);
    }

    NamespacedKey key(String id) { return new NamespacedKey(this, id); }

    /**
     * Scans every loaded entity in every world, so its cost grows with entity count; it runs only
     * at enable and disable.
     */
    void sweep() {
        for (World world : Bukkit.getWorlds())
            for (Entity entity : world.getEntities())
                if (entity.getScoreboardTags().contains(Fx.TAG)
                        || entity.getScoreboardTags().contains("forge_minion")) entity.remove();
    }

    /**
     * reloadConfig rereads the file from disk. The helper reloads below are null-guarded because
     * onEnable calls this before talents, parties and armory are built.
     */
    void readConfig() {
        reloadConfig();
        FileConfiguration config = getConfig();
        pvp = config.getBoolean("pvp");
        damageScale = config.getDouble("damage-scale");
        debug = config.getBoolean("debug");
        assumePack = config.getBoolean("pack.assume-loaded");
        sendPack = config.getBoolean("pack.send");
        forcePack = config.getBoolean("pack.force");
        // On /hud reload and /class reload these re-read their own sections, and parties
        // reconnects.
        if (talents != null) talents.reload();
        if (parties != null) parties.connect();
        if (armory != null) armory.reload();
    }

    /**
     * Resolves the pack file, hashes it and, when configured, serves it from a built-in HTTP
     * server. Any exception, such as a missing file or a port already in use, is logged; packUrl
     * then stays null or blank and join offers no pack.
     */
    void preparePack() {
        try {
            String local = getConfig().getString("pack.local-file", "").trim();
            // An empty pack.local-file means the default zip in the data folder; a relative path
            // is resolved against the data folder, and an absolute one is used as it stands.
            File file = local.isEmpty() ? new File(getDataFolder(), "ForgeHUD-resourcepack.zip")
                    : new File(local);
            if (!local.isEmpty() && !file.isAbsolute()) file = new File(getDataFolder(), local);
            // Only for the default file: the copy bundled in the jar overwrites the data-folder
            // copy when that copy is missing or its bytes differ, so the served pack always
            // matches the jar.
            if (local.isEmpty()) try (InputStream bundled = getResource("ForgeHUD-resourcepack.zip")) {
                byte[] fresh = bundled == null ? null : bundled.readAllBytes();
                if (fresh != null && (!file.exists() || !Arrays.equals(fresh, Files.readAllBytes(file.toPath())))) {
                    saveResource("ForgeHUD-resourcepack.zip", true);
                    getLogger().info("Installed the bundled ForgeHUD resource pack");
                }
            }
            byte[] bytes = Files.readAllBytes(file.toPath());
            // The hash is computed from the exact bytes that are later served, so the client's
            // check matches the download.
            packHash = MessageDigest.getInstance("SHA-1").digest(bytes);
            FileConfiguration config = getConfig();
            packUrl = config.getString("pack.url", "");
            // The built-in server starts only when pack.url is blank, pack.host is on and
            // pack.send is on; a configured pack.url is used as it stands.
            if (packUrl.isBlank() && config.getBoolean("pack.host") && sendPack) {
                int port = config.getInt("pack.port");
                http = HttpServer.create(new InetSocketAddress(port), 0);
                // Every request is answered with the bytes read at startup, so a changed file on
                // disk is served only after the plugin prepares the pack again.
                http.createContext("/forgehud.zip", exchange -> {
                    exchange.getResponseHeaders().add("Content-Type", "application/zip");
                    exchange.sendResponseHeaders(200, bytes.length);
                    try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
                });
                http.start();
                String host = config.getString("pack.public-address", "");
                // Advertised host: pack.public-address if set, else the server's bound IP, else
                // loopback, which only a client on the same machine can reach.
                if (host.isBlank()) host = Bukkit.getIp().isBlank() ? "127.0.0.1" : Bukkit.getIp();
                packUrl = "http://" + host + ":" + port + "/forgehud.zip";
                getLogger().info("Hosting the ForgeHUD pack at " + packUrl);
            }
        } catch (Exception e) {
            getLogger().warning("Resource pack unavailable: " + e);
        }
    }

    /**
     * Under assume-loaded the pack is not offered at all and the player counts as ready at once;
     * otherwise the pack is offered and readiness waits for packStatus.
     */
    @EventHandler
    public void join(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        if (assumePack) packReady.add(player.getUniqueId());
        else if (sendPack && packUrl != null && !packUrl.isBlank())
            player.addResourcePack(packId, packUrl, packHash,
                    "§6ForgeHUD §7— the MMO HUD and class icons", forcePack);
        String className = player.getPersistentDataContainer().get(CLASS, PersistentDataType.STRING);
        // The hero is rebuilt five ticks later, and only if the player is still online. A saved
        // class id that is no longer registered clears the class through leave instead.
        if (className != null) Bukkit.getScheduler().runTaskLater(this, () -> {
            if (!player.isOnline()) return;
            ForgeClass cls = classes.get(className);
            if (cls == null) { leave(player, false); return; }
            Hero hero = new Hero(player, cls);
            talents.load(hero);
            // Classes whose resource starts full begin at hero.max(); all others begin at 0.
            hero.resource = cls.resource().startFull() ? hero.max() : 0;
            heroes.put(player.getUniqueId(), hero);
            loadout(hero);
            cls.equip(hero);
        }, 5L);
    }

    /**
     * Accepts status events for this plugin's pack id or for the id in pack.merged-pack-id,
     * compared without case, so a merged pack can also mark players ready.
     */
    @EventHandler
    public void packStatus(PlayerResourcePackStatusEvent event) {
        String mergedPack = getConfig().getString("pack.merged-pack-id", "");
        if (!packId.equals(event.getID()) && !event.getID().toString().equalsIgnoreCase(mergedPack)) return;
        switch (event.getStatus()) {
            case SUCCESSFULLY_LOADED -> packReady.add(event.getPlayer().getUniqueId());
            // Failed, declined or discarded packs drop readiness so the player falls back to the
            // plain HUD, except under assume-loaded where readiness is kept.
            case DECLINED, FAILED_DOWNLOAD, FAILED_RELOAD, INVALID_URL, DISCARDED ->
                    {
                        if (!assumePack) packReady.remove(event.getPlayer().getUniqueId());
                    }
            default -> {
            }
        }
    }

    /**
     * Saves talents and unequips the hero, then tells each subsystem so no per-player state
     * outlives the session.
     */
    @EventHandler
    public void quit(PlayerQuitEvent event) {
        Hero hero = heroes.remove(event.getPlayer().getUniqueId());
        if (hero != null) {
            talents.save(hero);
            hero.cls.unequip(hero);
        }
        armory.clear(event.getPlayer());
        partyBridge.clients.remove(event.getPlayer().getUniqueId());
        if (dungeonRuns != null) dungeonRuns.quit(event.getPlayer());
        if (vitals != null) vitals.quit(event.getPlayer());
        parties.quit(event.getPlayer());
        controls.quit(event.getPlayer());
        treeBridge.quit(event.getPlayer());
        packReady.remove(event.getPlayer().getUniqueId());
        // Only the bookkeeping is dropped here; nothing is sent to the player who is leaving.
        shownBars.remove(event.getPlayer().getUniqueId());
    }

    // =============================== public API ===============================

    public void register(ForgeClass cls) {
        // put replaces any class already registered under the same id. Online players whose saved
        // class id matches and who have no hero yet are attached now; unlike join and equip, this
        // always starts the resource full and does not run loadout.
        classes.put(cls.id(), cls);
        getLogger().info("Class registered: " + cls.displayName());
        for (Player player : Bukkit.getOnlinePlayers())
            if (cls.id().equals(player.getPersistentDataContainer().get(CLASS, PersistentDataType.STRING))
                    && !heroes.containsKey(player.getUniqueId())) {
                Hero hero = new Hero(player, cls);
                talents.load(hero);
                hero.resource = hero.max();
                heroes.put(player.getUniqueId(), hero);
                cls.equip(hero);
            }
    }

    /**
     * Iterates a copy because matching heroes are removed in the loop. The class id in each
     * player's persistent data is left in place, so registering the class again reattaches them.
     */
    public void unregister(ForgeClass cls) {
        for (Hero hero : new ArrayList<>(heroes.values()))
            if (hero.cls == cls) {
                cls.unequip(hero);
                heroes.remove(hero.player.getUniqueId());
            }
        classes.remove(cls.id());
    }

    /**
     * Current tick count, for callers that time things against the same clock.
     */
    public int now() { return now; }

    /** True while ForgeHUD itself is applying skill damage. */
    public boolean skillDamage() { return applying; }

    /**
     * True unless the forgeClasses bridge exists and reports itself active; while it is active,
     * /class and /talents are routed to it in onCommand.
     */
    public boolean isNativeClassProvider() {
        return forgeClasses == null || !forgeClasses.active();
    }

    /** The id of the player's current class, or an empty string. */
    public String selectedClass(Player player) {
        // Reads only the live hero, so a player whose saved class is still waiting for the delayed
        // join restore reads as "".
        Hero hero = hero(player);
        return hero == null ? "" : hero.cls.id();
    }

    /** The player's level in the given class (their current class when blank); 0 for an unknown class. */
    public int classLevel(Player player, String classId) {
        // A blank id means the current class; a classless player then resolves to "" and gets 0.
        // The live hero's level wins for the active class; any other class reads its stored
        // per-class level, floored at 1, so a never-played class reports 1.
        if (classId == null || classId.isBlank()) classId = selectedClass(player);
        ForgeClass cls = classes.get(classId);
        if (cls == null) return 0;
        Hero hero = hero(player);
        return hero != null && hero.cls == cls ? hero.level
                : Math.max(1, player.getPersistentDataContainer()
                .getOrDefault(talents.key("level", cls), PersistentDataType.INTEGER, 1));
    }

    /** Grants class XP for finite, positive amounts. */
    public void giveSelectedClassXp(Player player, double amount) {
        // Rejects NaN, infinities, zero and negative amounts, then rounds and caps at
        // Integer.MAX_VALUE; 2.5 becomes 3, because Math.round rounds halves up.
        if (!Double.isFinite(amount) || amount <= 0) return;
        addXp(player, (int) Math.min(Integer.MAX_VALUE, Math.round(amount)));
    }

    /**
     * Adds to a per-class counter in the player's persistent data. A negative stored value counts
     * as 0, and the sum is done in long so a total near Integer.MAX_VALUE caps instead of
     * wrapping.
     */
    public void giveSelectedClassSkillPoints(Player player, int amount) {
        Hero hero = hero(player);
        if (hero == null || amount <= 0) return;
        NamespacedKey key = talents.key("bonus_points", hero.cls);
        PersistentDataContainer data = player.getPersistentDataContainer();
        long total = Math.max(0, data.getOrDefault(key, PersistentDataType.INTEGER, 0));
        data.set(key, PersistentDataType.INTEGER, (int) Math.min(Integer.MAX_VALUE, total + amount));
    }

    public Fx fx() { return fx; }

    public Hero hero(Player player) { return heroes.get(player.getUniqueId()); }

    public boolean pvp() { return pvp; }

    /**
     * Base cost times the talent multiplier times one minus the armory cost reduction, rounded and
     * floored at 0. Example: cost 40, talent multiplier 0.9, armory 0.1 gives 40 × 0.9 × 0.9 =
     * 32.4, which rounds to 32.
     */
    public int cost(Hero hero, SkillDef skill) {
        return Math.max(0, (int) Math.round(skill.cost() * talents.costMult(hero, skill)
                * (1 - armory.effect(hero, "cost"))));
    }

    /**
     * Same shape as cost, but floored at 1 tick so a skill can never be recast on the same tick.
     * Example: 200 ticks, talent 0.8, armory 0.25 gives 200 × 0.8 × 0.75 = 120 ticks.
     */
    public int cooldown(Hero hero, SkillDef skill) {
        return Math.max(1, (int) Math.round(skill.cooldownTicks() * talents.cooldownMult(hero, skill)
                * (1 - armory.effect(hero, "cooldown"))));
    }

    /** Total outgoing-damage multiplier: set bonus x armory power x talent power for the current skill. */
    public double power(Hero hero) {
        // While cast is running, fx.context holds a SkillCtx; when it belongs to this hero the
        // per-skill talent power applies, otherwise the general one with a null skill. Example:
        // full set, armory 0.2, talent 1.05 gives 1.1 × 1.2 × 1.05 = 1.386.
        return (fullSet(hero) ? 1.10 : 1.0) * (1 + armory.effect(hero, "power"))
                * (fx.context instanceof SkillCtx ctx && ctx.hero() == hero
                ? talents.power(hero, ctx.skill()) : talents.power(hero, null));
    }

    /**
     * XP for a player without a hero is dropped, not stored.
     */
    public void addXp(Player player, int amount) {
        Hero hero = hero(player);
        if (hero != null) talents.addXp(hero, amount);
    }

    /**
     * Players who use the client-side controls get the tree from treeBridge, unless
     * controls.client-enabled is off; everyone else gets the inventory talent screen.
     */
    public void openTalents(Player player) {
        Hero hero = hero(player);
        if (hero == null) {
            player.sendMessage("§7Pick a class first: §f/class");
            return;
        }
        if (controls.clients.contains(player.getUniqueId())
                && getConfig().getBoolean("controls.client-enabled", true)) treeBridge.open(hero);
        else talents.open(hero);
    }

    /**
     * Each hero has a single toast slot, so a newer toast replaces the older one; toastUntil is an
     * absolute tick.
     */
    public void toast(Hero hero, String message, int ticks) {
        hero.toast = message;
        hero.toastUntil = now + ticks;
    }

    // Per-player HUD notes; they show even for players without a class.
    record Note(String text, int until) {}
    /**
     * One note per player; a newer note replaces the older one, and message checks notes before
     * hero toasts.
     */
    final Map<UUID, Note> notes = new HashMap<>();

    /**
     * Unlike toast, this needs no hero, so it reaches players without a class.
     */
    public void notify(Player player, String message, int ticks) {
        notes.put(player.getUniqueId(), new Note(message, now + ticks));
    }

    /**
     * Priority: an unexpired note, then an unexpired hero toast, then the dungeon bridge's
     * fallback text; null means there is nothing to show.
     */
    String message(Player player, Hero hero) {
        Note note = notes.get(player.getUniqueId());
        if (note != null && note.until() > now) return note.text();
        if (hero != null && hero.toastUntil > now) return hero.toast;
        return dungeonRuns == null ? null : dungeonRuns.fallback(player);
    }

    // ---- boss bars. Clients with the ForgeHUD pack get the rendered widget;
    // ---- everyone else gets vanilla bars.
    final Map<String, BossDisplay> bosses = new LinkedHashMap<>();
    /**
     * bosses is kept in insertion order, which sets the order of bars on screen. bossBars holds
     * three bars per display id, created lazily in tickBosses and dropped with the display.
     */
    final Map<String, BossBar[]> bossBars = new HashMap<>();
    Arsenal arsenal;


    /**
     * Returns the live display or creates one. Once tickBosses has pruned a display flagged
     * removed, a later call with the same id creates a fresh one.
     */
    public BossDisplay boss(String id) {
        return bosses.computeIfAbsent(id, BossDisplay::new);
    }


    /**
     * An empty message plays only the bass note, with no toast.
     */
    public void fail(Hero hero, String message) {
        if (!message.isEmpty()) toast(hero, message, 30);
        hero.player.playSound(hero.player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 0.6f, 0.6f);
    }

    /**
     * Re-equipping the current class does nothing; switching runs leave first, which strips class
     * items and saves the old class. Any legacy snapshot is restored before the new class id is
     * written, so the inventory is whole before loadout hands out new items.
     */
    public void equip(Player player, ForgeClass cls) {
        Hero existing = heroes.get(player.getUniqueId());
        if (existing != null) {
            if (existing.cls == cls) return;
            leave(player, false);
        }
        PersistentDataContainer pdc = player.getPersistentDataContainer();
        if (pdc.has(SAVED, PersistentDataType.BYTE_ARRAY)) restoreLegacy(player);
        pdc.set(CLASS, PersistentDataType.STRING, cls.id());
        Hero hero = new Hero(player, cls);
        talents.load(hero);
        hero.resource = cls.resource().startFull() ? hero.max() : 0;
        heroes.put(player.getUniqueId(), hero);
        loadout(hero);
        cls.equip(hero);
        // Unspent talent points are announced for 80 ticks as soon as the class is equipped.
        if (talents.points(hero) > 0)
            toast(hero, "§e✦ " + talents.points(hero) + " talent points §7- §f/talents", 80);
        Location fxAt = player.getLocation().add(0, 1, 0);
        player.getWorld().spawnParticle(Particle.LARGE_SMOKE, fxAt, 40, 0.4, 0.8, 0.4, 0.05);
        Fx.dust(fxAt, cls.armorColor(), 1.4f, 40, 0.6);
        Fx.sound(fxAt, Sound.ITEM_ARMOR_EQUIP_NETHERITE, 1f, 0.8f);
        Fx.sound(fxAt, Sound.BLOCK_BEACON_POWER_SELECT, 0.8f, 1.4f);
        player.showTitle(Title.title(Component.text(cls.color() + "§l" + cls.displayName().toUpperCase(Locale.ROOT)),
                Component.text("§7Alt + 1-7 with ForgeHUD Controls | §f/skills"),
                Title.Times.times(Duration.ofMillis(250), Duration.ofMillis(1800), Duration.ofMillis(600))));
        player.sendMessage(cls.color() + "§l" + cls.displayName() + " §7— " + cls.tagline());
        player.sendMessage("§8» §7Press §fF §7to toggle §eskill mode§7: number keys cast the skills on the bar above your hotbar. §fShift+number §7quick-casts. §fShift+F §7swaps hands.");
    }

    /**
     * Returns early when the player has neither a hero nor a saved class id, so repeated calls
     * change nothing. Flight is cleared only in survival and adventure, because double-jump
     * classes leave allowFlight on and creative or spectator flight must stay.
     */
    public void leave(Player player, boolean notify) {
        if (!heroes.containsKey(player.getUniqueId())
                && !player.getPersistentDataContainer().has(CLASS, PersistentDataType.STRING)) return;
        Hero hero = heroes.remove(player.getUniqueId());
        if (hero != null) {
            hero.cls.unequip(hero);
            talents.save(hero);
        }
        talents.clear(player);
        armory.clear(player);
        stripClassItems(player);
        player.getPersistentDataContainer().remove(CLASS);
        if (player.getPersistentDataContainer().has(SAVED, PersistentDataType.BYTE_ARRAY))
            restoreLegacy(player);
        if (player.getGameMode() == GameMode.SURVIVAL || player.getGameMode() == GameMode.ADVENTURE) {
            player.setAllowFlight(false);
            player.setFlying(false);
        }
        if (notify) player.sendMessage("§7You set your class aside.");
    }

    // Removes every tagged class item from the player's inventory.
    void stripClassItems(Player player) {
        PlayerInventory inv = player.getInventory();
        ItemStack[] contents = inv.getContents();
        // On a player inventory getContents covers storage, armor and offhand, so every item
        // carrying the ITEM tag is cleared, whatever its value.
        for (int i = 0; i < contents.length; i++)
            if (tagOf(contents[i]) != null) inv.setItem(i, null);
    }

    /**
     * Returns the SAVED snapshot: each item goes back to its old slot if that slot is empty,
     * otherwise it is added anywhere and any overflow drops at the player's feet. SAVED_XP is read
     * as level and progress split by a colon. Both keys are removed at the end, so this runs at
     * most once per snapshot.
     */
    void restoreLegacy(Player player) {
        PersistentDataContainer pdc = player.getPersistentDataContainer();
        // Class items are stripped first so the snapshot's items can take their old slots.
        stripClassItems(player);
        byte[] blob = pdc.get(SAVED, PersistentDataType.BYTE_ARRAY);
        if (blob != null) {
            ItemStack[] contents = ItemStack.deserializeItemsFromBytes(blob);
            // Stops at the smaller of the snapshot length and the current inventory size.
            for (int i = 0; i < contents.length && i < player.getInventory().getSize(); i++) {
                if (contents[i] == null || contents[i].isEmpty()) continue;
                if (player.getInventory().getItem(i) == null) player.getInventory().setItem(i, contents[i]);
                else player.getInventory().addItem(contents[i]).values().forEach(
                            item -> player.getWorld().dropItemNaturally(player.getLocation(), item));
            }
        }
        String xpSaved = pdc.get(SAVED_XP, PersistentDataType.STRING);
        if (xpSaved != null) {
            String[] parts = xpSaved.split(":");
            player.setLevel(Integer.parseInt(parts[0]));
            player.setExp(Float.parseFloat(parts[1]));
        }
        pdc.remove(SAVED);
        pdc.remove(SAVED_XP);
    }

    // ---- loadout -------------------------------------------------------------

    /** Clears old skill and armor items and hands out the class weapon and offhand if missing. */
    public void loadout(Hero hero) {
        // Runs on equip, on the delayed join restore and two ticks after respawn, so it must be
        // repeatable.
        Player player = hero.player;
        ForgeClass cls = hero.cls;
        PlayerInventory inv = player.getInventory();
        ItemStack[] contents = inv.getContents();
        boolean hasWeapon = false;
        for (int i = 0; i < contents.length; i++) {
            String tag = tagOf(contents[i]);
            if (tag == null) continue;
            // Skill and armor items are always removed, while an existing weapon is kept, so
            // repeated loadouts never duplicate the weapon.
            if (tag.startsWith("skill:") || tag.equals("armor")) inv.setItem(i, null); // refresh/retire
            else if (tag.equals("weapon")) hasWeapon = true;
        }
        if (!hasWeapon) {
            ItemStack weapon = tag(cls.weapon(hero), "weapon");
            weapon.setData(DataComponentTypes.ITEM_MODEL,
                    Key.key("forgehud", "weapon/" + cls.id()));
            weapon.setData(DataComponentTypes.TOOLTIP_STYLE, Key.key("forgehud", "talent"));
            // The weapon goes into the first empty hotbar slot 0 to 8; with a full hotbar it is
            // added anywhere, and if that also fails it drops at the player's feet.
            int slot = -1;
            for (int i = 0; i < 9; i++)
                if (inv.getItem(i) == null || inv.getItem(i).isEmpty()) { slot = i; break; }
            if (slot >= 0) inv.setItem(slot, weapon);
            else
                inv.addItem(weapon).values().forEach(item ->
                            player.getWorld().dropItemNaturally(player.getLocation(), item));
        }
        // The offhand item is handed out only when the class provides one and the offhand is
        // empty, so a player's own offhand item is never replaced.
        ItemStack offhand = cls.offhand(hero);
        if (offhand != null && inv.getItemInOffHand().isEmpty())
            inv.setItemInOffHand(tag(offhand, "offhand"));
    }

    // ---- armor set -----------------------------------------------------------

    public ItemStack[] gearSet(ForgeClass cls) {
        // Builds four netherite pieces, each stamped with GEAR set to the class id, which fullSet
        // checks for the +10% power bonus. Armor values 3, 8, 6 and 3 plus 3 toughness and 2 max
        // health per piece add up to 20 armor, 12 toughness and 8 health for a full set.
        String[][] pieces = {
                {"helmet", "Hood", "HEAD"}, {"chestplate", "Mantle", "CHEST"},
                {"leggings", "Greaves", "LEGS"}, {"boots", "Treads", "FEET"}};
        Material[] mats = {Material.NETHERITE_HELMET, Material.NETHERITE_CHESTPLATE,
                Material.NETHERITE_LEGGINGS, Material.NETHERITE_BOOTS};
        double[] armor = {3, 8, 6, 3};
        ItemStack[] out = new ItemStack[4];
        for (int i = 0; i < 4; i++) {
            // Turns the names HEAD, CHEST, LEGS and FEET into slots; the slot's group limits each
            // modifier to that piece being worn.
            EquipmentSlot part = EquipmentSlot.valueOf(pieces[i][2]);
            ItemStack item = new ItemStack(mats[i]);
            ItemMeta meta = item.getItemMeta();
            meta.setDisplayName(cls.color() + "§l" + cls.displayName() + " " + pieces[i][1]);
            meta.setLore(List.of("§7Forged for the " + cls.color() + cls.displayName() + "§7.", "",
                    "§8Set bonus (4 pieces, as a " + cls.displayName() + "):", "§7  +10% skill power"));
            // Attribute modifiers target the piece's equipment slot group.
            EquipmentSlotGroup group = part.getGroup();
            // Each modifier key includes the piece index, so the four pieces carry distinct keys.
            meta.addAttributeModifier(Attribute.ARMOR, new AttributeModifier(new NamespacedKey(this,
                            "gear_armor_" + i), armor[i], AttributeModifier.Operation.ADD_NUMBER, group));
            meta.addAttributeModifier(Attribute.ARMOR_TOUGHNESS, new AttributeModifier(new NamespacedKey(this,
                            "gear_tough_" + i), 3, AttributeModifier.Operation.ADD_NUMBER, group));
            meta.addAttributeModifier(Attribute.MAX_HEALTH, new AttributeModifier(new NamespacedKey(this,
                            "gear_hp_" + i), 2, AttributeModifier.Operation.ADD_NUMBER, group));
            meta.setUnbreakable(true);
            meta.getPersistentDataContainer().set(GEAR, PersistentDataType.STRING, cls.id());
            item.setItemMeta(meta);
            item.setData(DataComponentTypes.ITEM_MODEL, Key.key("forgehud",
                    "armor/" + cls.id() + "_" + pieces[i][0]));
            // The equippable asset id points the worn model at a per-class armor texture in the
            // pack.
            item.setData(DataComponentTypes.EQUIPPABLE, Equippable.equippable(part)
                    .assetId(Key.key("forgehud", "armory/class_" + cls.id())).build());
            item.setData(DataComponentTypes.TOOLTIP_STYLE, Key.key("forgehud", "talent"));
            item.setData(DataComponentTypes.RARITY, ItemRarity.EPIC);
            out[i] = item;
        }
        return out;
    }

    /**
     * getArmorContents has four entries; any empty piece, a piece without meta, or a piece stamped
     * for another class fails the check. power applies its 1.10 factor only when this returns
     * true.
     */
    public boolean fullSet(Hero hero) {
        for (ItemStack piece : hero.player.getInventory().getArmorContents()) {
            if (piece == null || !piece.hasItemMeta()
                    || !hero.cls.id().equals(piece.getItemMeta().getPersistentDataContainer()
                            .get(GEAR, PersistentDataType.STRING))) return false;
        }
        return true;
    }

    // ---- item tagging --------------------------------------------------------

    public ItemStack tag(ItemStack item, String value) {
        // Marks the stack as class-owned: the event guards below block moving it into containers,
        // dropping it and losing it on death. The stack passed in is changed and returned.
        ItemMeta meta = item.getItemMeta();
        meta.getPersistentDataContainer().set(ITEM, PersistentDataType.STRING, value);
        meta.setUnbreakable(true);
        meta.addItemFlags(ItemFlag.values());
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Null for a null stack or one without meta; otherwise whatever string the ITEM key holds, or
     * null.
     */
    public String tagOf(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return null;
        return item.getItemMeta().getPersistentDataContainer().get(ITEM, PersistentDataType.STRING);
    }

    // ---- skills --------------------------------------------------------------


    ItemStack icon(Hero hero, SkillDef skill, int slot) {
        // The custom model is set only when the HUD knows the icon, otherwise the plain material
        // shows. A slot of 0 or less omits the slot suffix. The cooldown is shown in whole seconds
        // by integer division, so 30 ticks shows as 1s.
        ItemStack item = new ItemStack(skill.material());
        ItemMeta meta = item.getItemMeta();
        if (hud.hasIcon(skill.icon()))
            meta.setItemModel(new NamespacedKey("forgehud", "skill/" + skill.icon()));
        meta.setDisplayName(skill.color() + skill.name()
                + (skill.ultimate() ? " §6§l★" : "") + (slot > 0 ? " §8[skill " + slot + "]" : ""));
        List<String> lore = new ArrayList<>();
        for (String line : skill.lore()) lore.add("§7" + line);
        lore.add("");
        lore.add(hero.cls.color() + hero.cls.resource().symbol() + " " + cost(hero, skill) + " "
                + hero.cls.resource().name().toLowerCase(Locale.ROOT)
                + "  §8·  §7" + cooldown(hero, skill) / 20 + "s cooldown");
        meta.setLore(lore);
        meta.addItemFlags(ItemFlag.values());
        item.setItemMeta(meta);
        return item;
    }

    // ---- casting -------------------------------------------------------------

    public boolean cast(Hero hero, SkillDef skill, boolean force) {
        // Dead, spectating or busy heroes can never cast. Without force, cooldown is checked
        // before resource, so a skill that is both cooling down and unaffordable reports the
        // cooldown.
        Player player = hero.player;
        if (player.isDead() || player.getGameMode() == GameMode.SPECTATOR || hero.busy(now)) return false;
        if (!force) {
            if (!hero.ready(skill, now)) {
                fail(hero, "§7" + skill.name() + " §8· §f" + Hud.secs(hero.remaining(skill, now)) + "s");
                return false;
            }
            if (hero.resource < cost(hero, skill)) {
                fail(hero, "§7Not enough " + hero.cls.color()
                        + hero.cls.resource().name().toLowerCase(Locale.ROOT) + " §8("
                        + (int) hero.resource + "/" + cost(hero, skill) + ")");
                return false;
            }
        }
        // The previous context is saved and put back in finally, so a nested cast restores the
        // outer one and an exception cannot leave this skill as the context.
        Object saved = fx.context;
        fx.context = new SkillCtx(hero, skill);
        boolean ok;
        try {
            ok = hero.cls.cast(hero, skill);
        } finally {
            fx.context = saved;
        }
        // Nothing is charged when the class reports failure, so a skill that finds no target costs
        // neither resource nor cooldown.
        if (!ok) return false;
        hero.casts++;
        hero.lastCombat = now;
        fx.castSigil(player.getLocation(), hero.cls.id(), hero.cls.accent(),
                skill.ultimate() ? 3.4f : skill.slot() < 0 ? 1.3f : 2.1f, skill.ultimate());
        // force skips both the checks above and the charges here, which the admin cast command
        // uses with its free flag.
        if (!force) {
            hero.resource -= cost(hero, skill);
            hero.readyAt.put(skill.id(), now + cooldown(hero, skill));
        }
        if (debug) getLogger().info("FORGE_CAST " + player.getName() + " " + skill.id());
        return true;
    }

    /**
     * Maps a hotbar key press onto a skill-bar position. The previous slot is where the cursor
     * sits; slots before it map directly and slots after it shift down by one, so the other eight
     * keys cover the bar. Examples: previous 0, new 3 gives 2; previous 5, new 3 gives 3; anything
     * above 6 gives -1.
     */
    static int barPos(int previous, int now) {
        int slot = now < previous ? now : now - 1;
        return slot > 6 ? -1 : slot;
    }

    /**
     * Which skill sits at each bar position is decided by the SkillControls instance.
     */
    public SkillDef barSkill(Hero hero, int position) {
        return controls.skill(hero, position);
    }

    /**
     * In skill mode, or while sneaking, a number key casts instead of changing slots: the slot
     * change is cancelled so the held item stays put, and the key is mapped through barPos.
     * ignoreCancelled skips presses another plugin already blocked.
     */
    @EventHandler(ignoreCancelled = true)
    public void hotkey(PlayerItemHeldEvent event) {
        Player player = event.getPlayer();
        Hero hero = hero(player);
        if (hero == null || !getConfig().getBoolean("controls.vanilla-enabled", true)) return;
        if (!hero.skillMode && !player.isSneaking()) return;   // normal hotbar ownership
        event.setCancelled(true);
        int slot = barPos(event.getPreviousSlot(), event.getNewSlot());
        if (slot < 0) return;
        SkillDef skill = barSkill(hero, slot);
        if (skill != null) cast(hero, skill, false);
    }

    /**
     * Sneak and right-click with the class weapon, or with an armory weapon part, opens talents.
     * Only the main hand is handled so one click does not fire twice.
     */
    @EventHandler
    public void weaponMenu(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        if (hero(player) == null || !player.isSneaking() || !event.getAction().isRightClick()
                || event.getHand() != EquipmentSlot.HAND) return;
        if (!"weapon".equals(tagOf(player.getInventory().getItemInMainHand()))
                && !"weapon".equals(armory.part(player.getInventory().getItemInMainHand()))) return;
        event.setCancelled(true);
        openTalents(player);
    }

    /**
     * F toggles skill mode for heroes and is cancelled so the hands keep their items; sneaking
     * lets the vanilla swap through. With controls.vanilla-enabled off, F swaps normally.
     */
    @EventHandler
    public void swap(PlayerSwapHandItemsEvent event) {
        Player player = event.getPlayer();
        Hero hero = hero(player);
        if (hero == null) return;
        if (player.isSneaking()) return;    // free hand swap
        if (!getConfig().getBoolean("controls.vanilla-enabled", true)) return;
        event.setCancelled(true);
        skillMode(hero, !hero.skillMode);
    }

    /**
     * Only the hero's flag and feedback change here; hotkey reads skillMode on every key press.
     */
    public void skillMode(Hero hero, boolean on) {
        hero.skillMode = on;
        Player player = hero.player;
        if (on) {
            toast(hero, "§e§lSKILL MODE §7- number keys cast, §fF§7 to exit", 40);
            player.playSound(player.getLocation(), Sound.ITEM_ARMOR_EQUIP_NETHERITE, 0.7f, 1.6f);
            player.playSound(player.getLocation(), Sound.BLOCK_AMETHYST_BLOCK_CHIME, 1f, 1.4f);
            Fx.ring(player.getLocation().add(0, 0.1, 0), 0.9, hero.cls.armorColor(), 1.1f, 18);
        } else {
            toast(hero, "§7Hotbar mode", 20);
            player.playSound(player.getLocation(), Sound.ITEM_ARMOR_EQUIP_LEATHER, 0.7f, 0.9f);
        }
    }

    // ---- double jump rides on the vanilla flight toggle; the tick re-allows
    // ---- flight once the hero has landed.

    @EventHandler
    public void doubleJump(PlayerToggleFlightEvent event) {
        // tick keeps allowFlight on while the hero has not jumped, so pressing jump in midair
        // fires this event. It is cancelled and flight removed at once so the player never
        // actually flies. Creative and spectator players keep normal flight.
        Player player = event.getPlayer();
        Hero hero = hero(player);
        if (hero == null || !hero.cls.doubleJump()
                || player.getGameMode() == GameMode.CREATIVE
                || player.getGameMode() == GameMode.SPECTATOR) return;
        event.setCancelled(true);           // we move them ourselves
        player.setFlying(false);
        player.setAllowFlight(false);
        // Flight is removed before this check, so a busy hero or a second press in the air is
        // simply absorbed.
        if (hero.jumped || hero.busy(now)) return;
        hero.jumped = true;
        Vector dir = Fx.flat(player.getLocation().getDirection());
        // The jump is a horizontal push of 0.55 along the look direction plus 0.8 upward; jumped
        // stays set until tick sees the player on the ground again.
        player.setVelocity(dir.multiply(0.55).setY(0.8));
        Location at = player.getLocation();
        Fx.ring(at.clone().add(0, 0.1, 0), 0.8, hero.cls.armorColor(), 1.2f, 20);
        at.getWorld().spawnParticle(Particle.CLOUD, at, 8, 0.3, 0.05, 0.3, 0.02);
        fx.ghost(player, at.clone().add(Fx.flat(at.getDirection()).multiply(-1.2)),
                Fx.Pose.CROUCH, 6, hero.cls.armorColor(), ChatColor.DARK_PURPLE, null, null);
        Fx.sound(at, Sound.ENTITY_BREEZE_JUMP, 1f, 1.3f);
    }

    // =============================== event guards =============================

    @EventHandler
    public void click(InventoryClickEvent event) {
        // Menu inventories are recognised by their holder; every click is cancelled, and only raw
        // slots inside the top inventory are passed to the menu.
        if (event.getInventory().getHolder() instanceof Menu menu) {
            event.setCancelled(true);
            if (event.getWhoClicked() instanceof Player player
                    && event.getRawSlot() < event.getInventory().getSize())
                menu.click(player, event.getRawSlot());
            return;
        }
        if (!(event.getWhoClicked() instanceof Player)) return;
        // The player's own inventory view has a CRAFTING top, so any other type means a container
        // is open. Tagged items may be rearranged inside the player's own inventory, but not while
        // a container is open and never with a drop click.
        boolean topInv = event.getView().getTopInventory().getType() != InventoryType.CRAFTING;
        boolean locked = tagOf(event.getCurrentItem()) != null || tagOf(event.getCursor()) != null
                || (event.getClick() == ClickType.NUMBER_KEY
                && tagOf(event.getWhoClicked().getInventory().getItem(event.getHotbarButton())) != null);
        if (locked && (topInv || event.getClick() == ClickType.DROP || event.getClick() == ClickType.CONTROL_DROP))
            event.setCancelled(true);
    }

    @EventHandler
    public void drag(InventoryDragEvent event) {
        if (event.getInventory().getHolder() instanceof Menu) {
            event.setCancelled(true);
            return;
        }
        if (tagOf(event.getOldCursor()) != null
                && event.getView().getTopInventory().getType() != InventoryType.CRAFTING
                && event.getRawSlots().stream().anyMatch(slot -> slot < event.getView().getTopInventory().getSize()))
            event.setCancelled(true);
    }

    @EventHandler
    public void drop(PlayerDropItemEvent event) {
        // Tagged items can never be thrown out with the drop key.
        if (tagOf(event.getItemDrop().getItemStack()) != null) event.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void placeEquipment(BlockPlaceEvent event) {
        if (armory.id(event.getItemInHand()) != null) {
            event.setCancelled(true);
            event.getPlayer().sendMessage("§7This is equipment. Keep it in your offhand to use its set bonus.");
        }
    }

    @EventHandler
    public void death(PlayerDeathEvent event) {
        // Tagged items vanish instead of dropping on death; loadout hands the weapon back after
        // respawn.
        event.getDrops().removeIf(item -> tagOf(item) != null);
    }

    @EventHandler
    public void respawn(PlayerRespawnEvent event) {
        Hero hero = hero(event.getPlayer());
        if (hero != null) Bukkit.getScheduler().runTaskLater(this, () -> {
            if (!hero.player.isOnline()) return;
            loadout(hero);
            hero.resource = hero.cls.resource().startFull() ? hero.cls.resource().max() : 0;
        }, 2L);
    }

    // Forge debris never lands as a block.
    @EventHandler
    public void debris(EntityChangeBlockEvent event) {
        // Falling entities tagged as debris are removed as soon as they would turn into a block.
        if (event.getEntity().getScoreboardTags().contains("forge_debris")) {
            event.setCancelled(true);
            event.getEntity().remove();
        }
    }

    // =============================== ability surface ===========================

    /** True for Emberhorn's hitbox and anchor entities. */
    public boolean special(Entity entity) {
        // Both tags mark entities that valid rejects but that targets and aimed still include, and
        // that hit routes to the boss plugin's hook.
        return entity.getScoreboardTags().contains("emberhorn_hitbox")
                || entity.getScoreboardTags().contains("emberhorn_anchor");
    }

    /**
     * Training dummies never die to normal damage, record DPS and keep their AI off.
     */
    public boolean isDummy(Entity entity) {
        return entity.getScoreboardTags().contains("forge_dummy");
    }

    /**
     * Reads the owner UUID from the tag written by claim; substring(12) skips the 12-character
     * prefix. A missing tag gives null.
     */
    public UUID owner(Entity entity) {
        for (String tag : entity.getScoreboardTags())
            if (tag.startsWith("forge_owner:")) return UUID.fromString(tag.substring(12));
        return null;
    }

    /**
     * The forge_minion tag also makes sweep remove the entity and makes kill clear its drops and
     * grant no XP.
     */
    public void claim(Entity entity, Hero hero) {
        entity.addScoreboardTag("forge_minion");
        entity.addScoreboardTag("forge_owner:" + hero.player.getUniqueId());
    }

    /**
     * Rules for a hostile target: a living, valid, non-dead entity that is not the hero, an armor
     * stand or an effect entity. Owned minions are excluded if they are the hero's own, if PvP is
     * off, or if their online owner is party-protected from the hero. Players count only with PvP
     * on, no party protection and not in creative or spectator. The hero's own pets, villagers and
     * wandering traders are never targets.
     */
    public boolean valid(Entity entity, Hero hero) {
        if (!(entity instanceof LivingEntity living)
                || entity.equals(hero.player) || !entity.isValid() || living.isDead()
                || entity instanceof ArmorStand || entity.getScoreboardTags().contains(Fx.TAG))
            return false;
        UUID owner = owner(entity);
        if (owner != null && (owner.equals(hero.player.getUniqueId()) || !pvp
                || (Bukkit.getPlayer(owner) != null
                && parties.protect(hero.player, Bukkit.getPlayer(owner))))) return false;
        if (entity instanceof Player player)
            return pvp && !parties.protect(hero.player, player)
                    && player.getGameMode() != GameMode.CREATIVE
                    && player.getGameMode() != GameMode.SPECTATOR;
        if (entity instanceof Tameable tame && hero.player.equals(tame.getOwner())) return false;
        return !(entity instanceof Villager)
                && !(entity instanceof WanderingTrader);
    }

    /**
     * The nearby query is a box; the distance check trims it toward a sphere with slack, allowing
     * up to radius² + 4, so radius 5 admits distances up to about 5.39. Special entities are let
     * through even though valid rejects them. The list is sorted nearest first.
     */
    public List<Entity> targets(Location origin, double radius, Hero hero) {
        List<Entity> out = new ArrayList<>();
        for (Entity entity : origin.getWorld().getNearbyEntities(origin, radius, radius, radius)) {
            if (!valid(entity, hero) && !special(entity)) continue;
            if (entity.getLocation().distanceSquared(origin) > radius * radius + 4) continue;
            out.add(entity);
        }
        out.sort(Comparator.comparingDouble(e -> e.getLocation().distanceSquared(origin)));
        return out;
    }

    /**
     * Includes the hero, party members and the hero's tamed pets. When party.healing-party-only is
     * false and PvP is off, every non-spectator player in range counts as well.
     */
    public List<LivingEntity> allies(Location origin, double radius, Hero hero) {
        List<LivingEntity> out = new ArrayList<>();
        for (Entity entity : origin.getWorld().getNearbyEntities(origin, radius, radius, radius)) {
            if (entity instanceof Player player && player.getGameMode() != GameMode.SPECTATOR
                    && (player.equals(hero.player) || parties.same(hero.player, player)
                    || (!getConfig().getBoolean("party.healing-party-only", true) && !pvp))) out.add(player);
            else if (entity instanceof Tameable tame && hero.player.equals(tame.getOwner())) out.add(tame);
        }
        return out;
    }

    /**
     * Works on horizontal directions only. The search runs at reach + 2 to catch wide entities,
     * then keeps those within reach plus half their width. Anything closer than 0.8 blocks is kept
     * regardless of angle. degrees is a half-angle: 60 keeps directions with a dot product of at
     * least 0.5, a 120° wedge.
     */
    public List<Entity> cone(Hero hero, double reach, double degrees) {
        Player player = hero.player;
        Vector look = Fx.flat(player.getEyeLocation().getDirection());
        List<Entity> out = new ArrayList<>();
        for (Entity target : targets(player.getLocation(), reach + 2, hero)) {
            Vector to = target.getLocation().toVector().subtract(player.getLocation().toVector()).setY(0);
            double length = to.length();
            if (length > reach + width(target) / 2) continue;
            if (length > 0.8 && to.normalize().dot(look) < Math.cos(Math.toRadians(degrees))) continue;
            out.add(target);
        }
        return out;
    }

    /**
     * The 0.8 ray size widens every hitbox for the trace; the first matching entity along the look
     * direction is returned, or null.
     */
    public Entity aimed(Hero hero, double range) {
        RayTraceResult hit = hero.player.getWorld().rayTraceEntities(hero.player.getEyeLocation(),
                hero.player.getEyeLocation().getDirection(), range, 0.8,
                entity -> valid(entity, hero) || special(entity));
        return hit == null ? null : hit.getHitEntity();
    }

    /**
     * Interaction entities report their hitbox through their interaction width, so that is used
     * instead of getWidth.
     */
    public static double width(Entity entity) {
        return entity instanceof Interaction i ? i.getInteractionWidth() : entity.getWidth();
    }

    /**
     * Same as width, for height.
     */
    public static double height(Entity entity) {
        return entity instanceof Interaction i ? i.getInteractionHeight() : entity.getHeight();
    }

    /**
     * A point 55% of the way up the entity, capped at 2.5 blocks, so a height 2 mob gives 1.1 and
     * tall bosses stay at 2.5.
     */
    public static Location mid(Entity entity) {
        return entity.getLocation().add(0, Math.min(2.5, height(entity) * 0.55), 0);
    }

    /**
     * True when the dot product of the target's flat facing and the flat vector toward the player
     * is below -0.35, meaning the player stands on the side the target faces away from.
     */
    public boolean behind(Player player, Entity target) {
        if (target instanceof Interaction) return false;    // interaction hitboxes don't face
        Vector facing = Fx.flat(target.getLocation().getDirection());
        Vector toPlayer = Fx.flat(player.getLocation().toVector().subtract(target.getLocation().toVector()));
        return facing.dot(toPlayer) < -0.35;
    }

    /**
     * Falls back to 20, the default player health, when the entity has no max-health attribute.
     */
    public double maxHealth(LivingEntity entity) {
        AttributeInstance attribute = entity.getAttribute(Attribute.MAX_HEALTH);
        return attribute == null ? 20 : attribute.getValue();
    }

    /**
     * Dummies, special entities, frozen entities and non-living entities are never moved. The push
     * points away from the source horizontally, scaled by horizontal, with the vertical speed set
     * outright.
     */
    public void push(Entity entity, Location from, double horizontal, double vertical) {
        if (!(entity instanceof LivingEntity) || isDummy(entity) || special(entity)
                || frozen.containsKey(entity.getUniqueId())) return;
        entity.setVelocity(Fx.flat(entity.getLocation().toVector().subtract(from.toVector()))
                .multiply(horizontal).setY(vertical));
    }

    // ---- damage + resource ----------------------------------------------------

    /** Applies skill damage with power scaling, crit, backstab and ambush bonuses;
     *  Emberhorn hitboxes are struck through its hook. */
    public double hit(Hero hero, Entity target, double base, boolean crit) {
        // Party-protected players take nothing, and the hit is not counted in the hero's stats.
        if (target instanceof Player protectedPlayer && parties.protect(hero.player, protectedPlayer)) return 0;
        // Order: base × damageScale × power, then × 1.6 on a rolled crit with the chance capped at
        // 75%, × 1.25 from behind, × 1.5 for an ambush, which is used up. A caller passing crit
        // true skips the roll and the 1.6 factor and only changes the popup. Example: base 10,
        // scale 1, power 1.1, rolled crit and backstab gives 10 × 1.1 × 1.6 × 1.25 = 22.
        double amount = base * damageScale * power(hero);
        String tag = "";
        Player player = hero.player;
        if (!crit && Math.random() < Math.min(0.75, talents.critChance(hero) + armory.effect(hero, "crit"))) {
            crit = true;
            amount *= 1.6;
        }
        if (behind(player, target)) {
            amount *= 1.25;
            tag = " §eBACKSTAB";
        }
        if (hero.ambushUntil > now) {
            amount *= 1.5;
            hero.ambushUntil = 0;
            tag = " §6§lAMBUSH";
            crit = true;
        }
        Location popupAt = target.getLocation().add(0, height(target) * 0.85, 0);
        // Special targets go to the boss plugin's hook; when it reports no hit, nothing is counted
        // and 0 is returned.
        if (special(target)) {
            if (!emberhorn(target, player, amount, crit)) return 0;
        } else if (target instanceof LivingEntity living) {
            // applying makes melee and specialMelee ignore this damage event, and clearing
            // noDamageTicks keeps quick successive hits from being swallowed by invulnerability
            // frames.
            applying = true;
            try {
                living.setNoDamageTicks(0);
                living.damage(amount, player);
            } finally {
                applying = false;
            }
            if (isDummy(living)) dummyHit(living, amount);
            popup(popupAt, amount, crit, tag);
        } else return 0;
        // Only hits that landed reach here, so hits, dealt and lastCombat track real damage.
        hero.hits++;
        hero.dealt += amount;
        hero.lastCombat = now;
        if (!(target instanceof ArmorStand))
            fx.sparks(mid(target), crit ? Color.WHITE : hero.cls.accent(), crit ? 4 : 2, 0.3);
        if (debug) getLogger().info("FORGE_HIT " + target.getType() + " " + Math.round(amount * 10) / 10.0);
        return amount;
    }

    /**
     * The amount is scaled by the armory healing bonus and by power, then clamped to max health.
     * The return value is what was actually restored. The popup appears only above 0.05, so
     * topping up a full target stays silent.
     */
    public double heal(Hero hero, LivingEntity target, double amount) {
        amount *= (1 + armory.effect(hero, "healing")) * power(hero);
        double before = target.getHealth();
        double after = Math.min(maxHealth(target), before + amount);
        target.setHealth(after);
        double done = after - before;
        if (done > 0.05) {
            hero.healed += done;
            fx.popup(target.getLocation().add(0, height(target) + 0.2, 0),
                    "§a+" + (done >= 10 ? String.valueOf(Math.round(done))
                            : String.format(Locale.ROOT, "%.1f", done)), 1.0f);
        }
        return done;
    }

    /**
     * Values of 10 or more are shown rounded, smaller ones with one decimal: 9.46 shows 9.5 and
     * 12.6 shows 13.
     */
    public void popup(Location at, double amount, boolean crit, String tag) {
        String value = amount >= 10 ? String.valueOf(Math.round(amount))
                : String.format(Locale.ROOT, "%.1f", amount);
        fx.popup(at, (crit ? "§c§l✦ " + value : "§f" + value) + tag, crit ? 1.3f : 1.0f);
    }

    /**
     * Finds the plugin and its abilityHit(Entity, Player, double, boolean) method once through
     * reflection, so there is no compile-time dependency; later calls reuse the cached Method.
     * Returns false when the plugin or method is missing, the plugin is disabled, or the call
     * throws a reflective exception.
     */
    boolean emberhorn(Entity target, Player player, double amount, boolean crit) {
        if (!emberhornLinked) {
            emberhornLinked = true;
            emberhorn = Bukkit.getPluginManager().getPlugin("EmberhornSentinel");
            if (emberhorn != null) try {
                emberhornHook = emberhorn.getClass().getMethod("abilityHit",
                        Entity.class, Player.class, double.class, boolean.class);
                getLogger().info("Linked to Emberhorn: class skills can strike the boss.");
            } catch (NoSuchMethodException e) {
                getLogger().warning("Emberhorn is too old for ability hits.");
            }
        }
        if (emberhornHook == null || !emberhorn.isEnabled()) return false;
        try {
            return (boolean) emberhornHook.invoke(emberhorn, target, player, amount, crit);
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }

    // ---- damage over time, freezes, party-safe damage ---------------------------

    public void dot(Entity target, Hero hero, double damagePerHalfSecond, int ticks, Color color, String icon) {
        // There is one DoT per target, caster and symbol: reapplying replaces the old one and
        // restarts its duration. Pulses come every 10 ticks while until has not passed, so ticks =
        // 60 gives six pulses.
        dots.removeIf(d -> d.target().equals(target.getUniqueId()) && d.source().equals(hero.player.getUniqueId())
                && d.symbol().equals(icon));
        dots.add(new Dot(target.getUniqueId(), hero.player.getUniqueId(),
                damagePerHalfSecond * power(hero), now + ticks, color, icon));
    }

    /**
     * Reports the size of the shared DoT list, all targets and casters together.
     */
    public int dotCount() {
        return dots.size();
    }

    public void freeze(Entity target, int ticks) {
        // merge keeps the later end tick, so a short freeze never cuts a longer one short.
        frozen.merge(target.getUniqueId(), now + ticks, Math::max);
        if (target instanceof Mob mob) mob.setAware(false);
        // Mobs lose awareness; living non-special entities also get slowness at amplifier 10 for
        // the same duration and have their velocity zeroed.
        if (target instanceof LivingEntity living && !special(target)) {
            living.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, ticks, 10, false, false));
            living.setVelocity(new Vector());
        }
    }

    public void unfreeze(Entity target) {
        // Awareness comes back only if the entity really was frozen and is not a dummy, since
        // dummies keep their AI off. Slowness is removed even when there was no freeze entry.
        if (frozen.remove(target.getUniqueId()) != null && target instanceof Mob mob && !isDummy(target))
            mob.setAware(true);
        if (target instanceof LivingEntity living && !isDummy(target))
            living.removePotionEffect(PotionEffectType.SLOWNESS);
    }

    /**
     * Counts entries still waiting for expiry; they are removed only on the 20-tick sweep, on
     * death or by unfreeze.
     */
    public int frozenCount() {
        return frozen.size();
    }

    /**
     * Runs at HIGHEST so it has the last word before MONITOR listeners. Projectiles are traced to
     * their shooter and minions to their owner, so party members are shielded from both.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void partyDamage(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Player victim)) return;
        Entity damager = event.getDamager();
        if (damager instanceof Projectile projectile && projectile.getShooter() instanceof Entity shooter)
            damager = shooter;
        Player player = damager instanceof Player attacker ? attacker
                : owner(damager) == null ? null : Bukkit.getPlayer(owner(damager));
        if (player != null && parties.protect(player, victim)) event.setCancelled(true);
    }

    // ---- melee + tanking -------------------------------------------------------

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void melee(EntityDamageByEntityEvent event) {
        // Skips damage this class applies itself and anything that is not a direct attack. Vanilla
        // melee is scaled by general talent power and armory power, without the set bonus, before
        // the class can adjust or cancel the event. The dummy records the hit only when it stays
        // uncancelled.
        if (applying || !(event.getDamager() instanceof Player player)
                || event.getCause() != EntityDamageEvent.DamageCause.ENTITY_ATTACK) return;
        Hero hero = hero(player);
        if (hero == null || !(event.getEntity() instanceof LivingEntity)) return;
        if (event.getEntity() instanceof Player victim && parties.protect(player, victim)) {
            event.setCancelled(true);
            return;
        }
        hero.lastCombat = now;
        event.setDamage(event.getDamage() * talents.power(hero, null) * (1 + armory.effect(hero, "power")));
        hero.cls.melee(hero, event);
        if (!event.isCancelled() && isDummy(event.getEntity())) dummyHit((LivingEntity) event.getEntity(), event.getDamage());
    }

    /**
     * Rigs by host entity UUID; entries are added by rig and removed when the rig's animation is
     * killed.
     */
    final Map<UUID, RigMob> rigged = new HashMap<>();

    /** Attaches a custom rig model to a mob; the mob itself keeps its AI and health. */
    public RigMob rig(Mob host, String rigId, float scale) {
        // The rig's scale is the definition's scale times the one passed in. The rig is ticked
        // through fx as an Fx.Anim, and its kill also drops the map entry, so rigOf stops finding
        // it.
        Rig.Def def = Rig.def(rigId);
        if (def == null) {
            getLogger().warning("Unknown rig " + rigId);
            return null;
        }
        RigMob body = new RigMob(host, new Rig(def, host.getLocation(), def.scale() * scale));
        rigged.put(host.getUniqueId(), body);
        fx.add(new Fx.Anim() {
            @Override public boolean tick() { return body.tick(); }
            @Override public void kill() {
                body.kill();
                rigged.remove(host.getUniqueId());
            }
        });
        return body;
    }

    /**
     * Null for a null entity or one without a rig.
     */
    public RigMob rigOf(Entity entity) {
        return entity == null ? null : rigged.get(entity.getUniqueId());
    }

    // A rigged mob that deals damage plays its attack animation.
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void rigSwing(EntityDamageByEntityEvent event) {
        // MONITOR with ignoreCancelled, so only damage that actually went through triggers the
        // attack animation.
        RigMob body = rigged.get(event.getDamager().getUniqueId());
        if (body != null) body.attack();
    }

    /**
     * Not ignoreCancelled, so the class still gets its hook when another listener cancelled the
     * hit on a special entity; skill damage and heroless players are skipped.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void specialMelee(EntityDamageByEntityEvent event) {
        if (applying || !(event.getDamager() instanceof Player player)
                || !special(event.getEntity())) return;
        Hero hero = hero(player);
        if (hero == null) return;
        hero.lastCombat = now;
        hero.cls.specialMelee(hero, event.getEntity());
    }

    /**
     * Busy heroes are invulnerable. Otherwise incoming damage is scaled by the talent damage-taken
     * multiplier and by one minus armory resistance before the class's own hurt hook runs.
     */
    @EventHandler(ignoreCancelled = true)
    public void hurt(EntityDamageEvent event) {
        if (event.getEntity() instanceof Player player) {
            Hero hero = hero(player);
            if (hero == null) return;
            if (hero.busy(now)) {
                event.setCancelled(true);   // invulnerable while busy
                return;
            }
            hero.lastCombat = now;
            event.setDamage(event.getDamage() * talents.damageTakenMult(hero)
                    * (1 - armory.effect(hero, "resistance")));
            hero.cls.hurt(hero, event);
            return;
        }
        // KILL and VOID damage is left alone, so commands and the void can still remove dummies.
        if (event.getCause() == EntityDamageEvent.DamageCause.KILL
                || event.getCause() == EntityDamageEvent.DamageCause.VOID) return;
        // A hit that would kill a dummy is reduced to 0 and the dummy is healed to full, so
        // dummies cannot die from normal damage.
        if (isDummy(event.getEntity()) && event.getEntity() instanceof LivingEntity living
                && event.getFinalDamage() >= living.getHealth()) {
            event.setDamage(0);
            living.setHealth(maxHealth(living));
        }
    }

    /**
     * Stealthed heroes cannot be targeted by mobs. Minions never target party-protected players,
     * their own owner, any player while PvP is off, or another minion with the same owner.
     */
    @EventHandler(ignoreCancelled = true)
    public void target(EntityTargetLivingEntityEvent event) {
        if (event.getTarget() instanceof Player player) {
            Hero hero = hero(player);
            if (hero != null && hero.stealthUntil > now) {
                event.setCancelled(true);
                return;
            }
        }
        UUID owner = owner(event.getEntity());
        if (owner != null) {
            if (event.getTarget() instanceof Player target
                    && Bukkit.getPlayer(owner) != null
                    && parties.protect(Bukkit.getPlayer(owner), target)) event.setCancelled(true);
            else if (event.getTarget() != null
                    && (event.getTarget().getUniqueId().equals(owner)
                    || (!pvp && event.getTarget() instanceof Player)
                    || owner.equals(owner(event.getTarget()))))
                event.setCancelled(true);
        }
    }

    /**
     * Clears freeze and DoT state for the dead entity and the drops of minions. Heroes who get the
     * kill gain XP of max(10, maxHealth × 2), capped at progression.kill-xp-cap, times
     * progression.kill-xp-multiplier, clamped to 0 to 100000. Example: a 20-health mob gives 40
     * XP, while a 500-health boss would give 1000 but is capped at 600 by default.
     */
    @EventHandler
    public void kill(EntityDeathEvent event) {
        UUID id = event.getEntity().getUniqueId();
        frozen.remove(id);
        dots.removeIf(d -> d.target().equals(id));
        if (event.getEntity().getScoreboardTags().contains("forge_minion")) event.getDrops().clear();
        Player killer = event.getEntity().getKiller();
        Hero hero = killer == null ? null : hero(killer);
        if (hero == null) {
            owner(event.getEntity());
            return;
        }
        hero.kills++;
        hero.cls.kill(hero, event.getEntity());
        armory.drop(hero, event.getEntity(), event.getDrops());
        if (!isDummy(event.getEntity()) && !event.getEntity().getScoreboardTags().contains("forge_minion")) {
            int cap = getConfig().getInt("progression.kill-xp-cap", 600);
            double value = Math.min(cap, Math.max(10d, maxHealth(event.getEntity()) * 2))
                    * getConfig().getDouble("progression.kill-xp-multiplier", 1d);
            int gain = (int) Math.min(100000d, Math.max(0d, value));
            talents.addXp(hero, gain);
            fx.popup(event.getEntity().getLocation().add(0, event.getEntity().getHeight() + 0.9, 0),
                    "§b+" + gain + " xp", 0.8f);
        }
    }

    // ============================= training dummy =============================

    void dummy(Location at) {
        // Settings are applied in the spawn consumer, before the zombie enters the world, so it
        // never acts with AI or burns. Health is 1000, and a zero drop chance keeps its gear from
        // dropping.
        Zombie dummy = at.getWorld().spawn(at, Zombie.class, zombie -> {
            zombie.setAI(false);
            zombie.setSilent(true);
            zombie.setPersistent(true);
            zombie.setRemoveWhenFarAway(false);
            zombie.setAdult();
            zombie.setShouldBurnInDay(false);
            zombie.addScoreboardTag("forge_dummy");
            zombie.setCustomNameVisible(true);
            Objects.requireNonNull(zombie.getAttribute(Attribute.MAX_HEALTH)).setBaseValue(1000);
            zombie.setHealth(1000);
            zombie.getEquipment().setHelmetDropChance(0);
            zombie.getEquipment().setChestplateDropChance(0);
        });
        // Without a training_dummy rig definition the dummy is dressed in a carved pumpkin and a
        // leather chestplate.
        if (!dressDummy(dummy)) {
            dummy.getEquipment().setHelmet(new ItemStack(Material.CARVED_PUMPKIN));
            dummy.getEquipment().setChestplate(new ItemStack(Material.LEATHER_CHESTPLATE));
        }
        dummyName(dummy);
    }

    // Rigs of training dummies by entity; the tick dresses dummies that have none yet.
    final Map<UUID, TrainingDummy> dummyRigs = new HashMap<>();

    /**
     * Returns true when the dummy already has a rig, false when the rig definition is missing. The
     * rig is ticked through fx.
     */
    boolean dressDummy(LivingEntity host) {
        if (dummyRigs.containsKey(host.getUniqueId())) return true;
        Rig.Def def = Rig.def(TrainingDummy.RIG);
        if (def == null) return false;
        TrainingDummy body = new TrainingDummy(this, host,
                new Rig(def, host.getLocation(), def.scale()));
        dummyRigs.put(host.getUniqueId(), body);
        fx.add(body);
        return true;
    }

    // Hits on a dressed dummy wobble its rig, away from the damager when there is one.
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void dummyWobble(EntityDamageEvent event) {
        // Hits push the rig away from the damager, or from a projectile's shooter; environmental
        // damage passes a null source. The wobble strength is at least 1.
        TrainingDummy body = dummyRigs.get(event.getEntity().getUniqueId());
        if (body == null) return;
        Location source = null;
        if (event instanceof EntityDamageByEntityEvent byEntity) {
            Entity damager = byEntity.getDamager();
            if (damager instanceof Projectile projectile
                    && projectile.getShooter() instanceof Entity shooter) damager = shooter;
            source = damager.getLocation();
        }
        body.hit(source, Math.max(1, event.getDamage()));
    }

    /**
     * A hit more than 100 ticks after the previous one starts a new window, so the DPS readout
     * reflects the current burst only.
     */
    void dummyHit(LivingEntity dummy, double damage) {
        double[] state = dummyDps.computeIfAbsent(dummy.getUniqueId(), k -> new double[]{0, now, now});
        if (now - state[2] > 100) {     // window reset
            state[0] = 0;
            state[1] = now;
        }
        state[0] += damage;
        state[2] = now;
        dummyName(dummy);
    }

    void dummyName(LivingEntity dummy) {
        double[] state = dummyDps.get(dummy.getUniqueId());
        // DPS is the total divided by the elapsed seconds plus 0.5, with the divisor at least 1.
        // Example: 300 damage over 40 ticks gives 300 / (2 + 0.5) = 120; a first hit gives a
        // divisor of 1, so DPS equals that hit.
        double dps = state == null ? 0 : state[0] / Math.max(1, (now - state[1]) / 20.0 + 0.5);
        dummy.setCustomName("§7Training Dummy §8| §c"
                + (state == null ? 0 : Math.round(state[0])) + " dmg §8| §e" + Math.round(dps) + " dps");
    }

    // =============================== ticking ==================================

    void tick() {
        // Cadence: fx every tick; dungeon runs every 10 ticks; class and vitals bridges every 5;
        // party HUD at the configured rate; action bar every 2 ticks for pack clients and every 4
        // for others; boss bars every 2; DoT pulses every 10; freeze expiry and dummy upkeep every
        // 20.
        now++;
        fx.tick();
        if (dungeonRuns != null && now % 10 == 0) dungeonRuns.tick();
        if (forgeClasses != null && now % 5 == 0) forgeClasses.tick();
        if (vitals != null && now % 5 == 0) vitals.tick();
        for (Player player : Bukkit.getOnlinePlayers()) {
            Hero hero = heroes.get(player.getUniqueId());
            // party.hud.refresh-ticks is floored at 5 so a low config value cannot flood clients.
            if (now % Math.max(5, getConfig().getInt("party.hud.refresh-ticks", 10)) == 0) {
                parties.fallback(player);
                partyBridge.send(player);
            }
            if (hero != null && now % 5 == 0) armory.refresh(hero);
            armory.visuals.tick(player);
            if (hero != null) {
                ResourceSpec spec = hero.cls.resource();
                // Classes with decay lose decayPerSecond / 20 per tick after more than 100 ticks
                // out of combat; otherwise the resource regenerates regenPerSecond × resourceMult
                // / 20 per tick, so 10 per second adds 0.5 each tick.
                if (spec.decayPerSecond() > 0 && now - hero.lastCombat > 100)
                    hero.gain(-spec.decayPerSecond() / 20.0);
                else hero.gain(spec.regenPerSecond() * hero.resourceMult / 20.0);
                if (player.isOnGround()) hero.jumped = false;
                // Only in survival and adventure, where allowFlight mirrors !jumped so the next
                // jump press triggers doubleJump; setAllowFlight is called only when the value
                // changes.
                if (hero.cls.doubleJump() && (player.getGameMode() == GameMode.SURVIVAL
                        || player.getGameMode() == GameMode.ADVENTURE)) {
                    boolean want = !hero.jumped;
                    if (player.getAllowFlight() != want) player.setAllowFlight(want);
                }
                if (hero.stealthUntil > now && now % 3 == 0)
                    player.getWorld().spawnParticle(Particle.DUST,
                            player.getLocation().add(0, 0.2, 0), 2, 0.25, 0.1, 0.25, 0,
                            new Particle.DustOptions(Color.fromRGB(60, 20, 90), 1.2f));
                // A failing class tick is logged and skipped, so it cannot stop the loop for later
                // players.
                try {
                    hero.cls.tick(hero);
                } catch (RuntimeException e) {
                    getLogger().warning(hero.cls.id() + " tick failed: " + e);
                }
            }
            // Pack clients get the rendered HUD every 2 ticks; others get plain text every 4
            // ticks, and only when they have a class or a pending message.
            if (now % 2 == 0 && !hudOff.contains(player.getUniqueId()) && packReady.contains(player.getUniqueId())) {
                player.sendActionBar(hud.render(player, hero, now, message(player, hero)));
            } else if (now % 4 == 0 && !hudOff.contains(player.getUniqueId())
                    && (hero != null || message(player, null) != null)
                    && !packReady.contains(player.getUniqueId()))
                player.sendActionBar(LegacyComponentSerializer.legacySection().deserialize(hero == null ? message(player, null)
                        : plainHud(hero) + (message(player, hero) == null ? ""
                                : " §8| " + message(player, hero))));
        }
        if (now % 2 == 0) {
            if (dungeonBosses != null) dungeonBosses.tick();
            tickBosses();
        }
        if (now % 10 == 0) {
            // A DoT is dropped when its target is gone or dead, its end tick has passed, or its
            // caster is offline or no longer in a class. Each pulse sets applying and resets
            // noDamageTicks like hit does. The loop walks a copy, since a pulse that kills runs
            // kill, which drops the target's DoTs from the list.
            for (Dot dot : List.copyOf(dots)) {
                Entity target = Bukkit.getEntity(dot.target());
                Player player = Bukkit.getPlayer(dot.source());
                Hero hero = player == null ? null : hero(player);
                if (!(target instanceof LivingEntity living) || living.isDead()
                        || dot.until() < now || hero == null) {
                    dots.remove(dot);
                    continue;
                }
                Location at = mid(living);
                living.getWorld().spawnParticle(Particle.DUST, at, 6, 0.25, 0.3, 0.25, 0,
                        new Particle.DustOptions(dot.color(), 1f));
                applying = true;
                try {
                    living.setNoDamageTicks(0);
                    living.damage(dot.perHalfSecond() * damageScale, player);
                } finally {
                    applying = false;
                }
                hero.dealt += dot.perHalfSecond() * damageScale;
                if (isDummy(living)) dummyHit(living, dot.perHalfSecond() * damageScale);
                fx.popup(at.clone().add(0, 0.6, 0), dot.symbol() + Math.round(dot.perHalfSecond() * damageScale), 0.7f);
            }
        }
        if (now % 20 == 0) {
            for (Iterator<Map.Entry<UUID, Integer>> it = frozen.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<UUID, Integer> entry = it.next();
                // Entries ending at or after now stay. The sweep runs every 20 ticks, so awareness
                // can return up to 19 ticks after the freeze's end tick.
                if (entry.getValue() >= now) continue;
                Entity target = Bukkit.getEntity(entry.getKey());
                it.remove();
                if (target instanceof Mob mob && !isDummy(target)) mob.setAware(true);
            }
            // Dummies are re-dressed here if they have no rig, for example after a restart, and a
            // dummy idle for more than 100 ticks has its DPS window cleared and its health
            // refilled.
            for (World world : Bukkit.getWorlds())
                for (Zombie zombie : world.getEntitiesByClass(Zombie.class))
                    if (isDummy(zombie)) {
                        dressDummy(zombie);
                        double[] state = dummyDps.get(zombie.getUniqueId());
                        if (state != null && now - state[2] > 100) {
                            dummyDps.remove(zombie.getUniqueId());
                            zombie.setHealth(maxHealth(zombie));
                            dummyName(zombie);
                        }
                    }
        }
    }

    // Boss bars each player currently sees: raid bosses first, then up to two
    // mini bosses. Pack clients get the rendered widget, others vanilla bars.
    final Map<UUID, List<BossBar>> shownBars = new HashMap<>();
    /**
     * An empty bar shown between raid and mini widgets on pack clients, giving spacing between
     * them.
     */
    BossBar gapBar;

    /**
     * Displays flagged removed are pruned along with their bars. The trail follows a heal upward
     * at once; after 12 ticks without a hit it drains toward health by twice the larger of 0.6% of
     * max or 9% of the gap. Example: max 1000, trail 800, health 500 gives a 300 gap, max(6, 27) ×
     * 2 = 54, so the trail falls to 746.
     */
    void tickBosses() {
        for (Iterator<BossDisplay> it = bosses.values().iterator(); it.hasNext(); ) {
            BossDisplay display = it.next();
            if (display.removed) {
                bossBars.remove(display.id);
                it.remove();
                continue;
            }
            BossBar[] bars = bossBars.get(display.id);
            if (bars == null) {
                bars = new BossBar[]{BossBar.bossBar(Component.empty(), 0,
                        BossBar.Color.PINK, BossBar.Overlay.PROGRESS), BossBar.bossBar(
                        Component.empty(), 0, BossBar.Color.PINK, BossBar.Overlay.PROGRESS), BossBar.bossBar(
                        Component.empty(), 1, BossBar.Color.RED, BossBar.Overlay.NOTCHED_12)};
                bossBars.put(display.id, bars);
            }
            if (display.trail < display.health) display.trail = display.health;
            else if (display.trail > display.health && now - display.lastHit > 12)
                display.trail = Math.max(display.health, display.trail
                        - Math.max(display.max * 0.006, (display.trail - display.health) * 0.09) * 2);
            // [0] and [1] make up the pack widget, [2] is the vanilla fallback.
            bars[0].name(display.style == BossDisplay.Style.MINI ? hud.renderMini(display, now) : hud.renderBoss(display, now));
            // Progress is clamped to 0 to 1, and max is floored at 1 so a zero max cannot divide
            // by zero.
            bars[2].progress((float) Math.max(0, Math.min(1, display.health / Math.max(1, display.max))));
            String extra = display.castName != null ? "  §e" + display.castName
                    : display.alertUntil > now && display.alert != null ? "  §f" + display.alert : "";
            bars[2].name(LegacyComponentSerializer.legacySection().deserialize("§l" + display.name
                    + (display.subtitle.isEmpty() ? "" : " §7- " + display.subtitle) + extra));
            bars[2].overlay(display.style == BossDisplay.Style.MINI
                    ? BossBar.Overlay.NOTCHED_10 : BossBar.Overlay.NOTCHED_12);
            // The vanilla bar color comes from the display's RGB color; rules are tried top to
            // bottom and the first match wins, ending in yellow.
            bars[2].color(display.shielded ? BossBar.Color.BLUE
                    : display.color.getRed() > 200 && display.color.getGreen() < 90 ? BossBar.Color.RED
                    : display.color.getGreen() > display.color.getRed()
                    && display.color.getGreen() > display.color.getBlue() ? BossBar.Color.GREEN
                    : display.color.getBlue() > display.color.getGreen() ? BossBar.Color.PURPLE
                    : display.color.getRed() > 200 && display.color.getBlue() > 200 ? BossBar.Color.WHITE
                    : BossBar.Color.YELLOW);
        }
        if (gapBar == null) gapBar = BossBar.bossBar(Component.empty(), 0, BossBar.Color.PINK, BossBar.Overlay.PROGRESS);
        // Each player sees raid bars first, then at most two mini bosses they view; pack clients
        // get the two-bar widget and others the single vanilla bar.
        for (Player player : Bukkit.getOnlinePlayers()) {
            UUID id = player.getUniqueId();
            boolean modern = packReady.contains(id);
            boolean hasRaid = false;
            int minis = 0;
            List<BossBar> want = new ArrayList<>();
            for (BossDisplay display : bosses.values()) {
                if (display.style != BossDisplay.Style.RAID || !display.viewers.contains(id)) continue;
                BossBar[] bars = bossBars.get(display.id);
                if (modern) {
                    want.add(bars[0]);
                    want.add(bars[1]);
                } else want.add(bars[2]);
                hasRaid = true;
            }
            for (BossDisplay display : bosses.values()) {
                if (display.style != BossDisplay.Style.MINI || !display.viewers.contains(id) || minis >= 2)
                    continue;
                BossBar[] bars = bossBars.get(display.id);
                if (modern) {
                    if (hasRaid && minis == 0) want.add(gapBar);
                    want.add(bars[0]);
                    want.add(bars[1]);
                } else want.add(bars[2]);
                minis++;
            }
            List<BossBar> had = shownBars.getOrDefault(id, List.of());
            // List equality compares bars in order, so unchanged lists skip the hide and show; any
            // change hides everything previously shown before showing the new list.
            if (had.equals(want)) continue;
            for (BossBar bar : had) player.hideBossBar(bar);
            for (BossBar bar : want) player.showBossBar(bar);
            if (want.isEmpty()) shownBars.remove(id);
            else shownBars.put(id, want);
        }
    }

    /**
     * Builds the text HUD from the resource symbol and whole-number current and max (the hero's cap)
     * values, then filled and empty pips up to pipMax. A negative pip count hides the pips. The
     * toast is not added here: tick appends message, which already carries it.
     */
    String plainHud(Hero hero) {
        ResourceSpec spec = hero.cls.resource();
        StringBuilder out = new StringBuilder(hero.cls.color() + spec.symbol() + " §f"
                + (int) hero.resource + "/" + (int) hero.max());
        int pips = hero.cls.pips(hero);
        if (pips >= 0) {
            out.append("  ");
            for (int i = 0; i < hero.cls.pipMax(); i++) out.append(i < pips ? "§c◆" : "§8◇");
        }
        return out.toString();
    }

    // =============================== menus ====================================

    abstract static class Menu implements InventoryHolder {
        /**
         * Menus are recognised by this holder in click and drag; subclasses map a raw
         * top-inventory slot to an action.
         */
        Inventory inv;

        public Inventory getInventory() {
            return inv;
        }

        abstract void click(Player player, int slot);
    }

    /**
     * A 27-slot grid of filler panes; classes sit in slots 10 to 16 in registration order, at most
     * seven, and slot 26 shows a leave button only for players in a class. A click on slot 26
     * without a class calls leave, which returns early.
     */
    void menu(Player player) {
        List<ForgeClass> list = new ArrayList<>(classes.values());
        Menu menu = new Menu() {
            void click(Player who, int slot) {
                // The index is the slot minus 10, so slot 12 picks the third class; fillers map
                // outside the list and do nothing.
                int index = slot - 10;
                if (slot == 26) {
                    leave(who, true);
                    who.closeInventory();
                } else if (index >= 0 && index < list.size()) {
                    who.closeInventory();
                    equip(who, list.get(index));
                }
            }
        };
        menu.inv = Bukkit.createInventory(menu, 27, "Choose your class");
        ItemStack filler = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
        ItemMeta fillerMeta = filler.getItemMeta();
        fillerMeta.setDisplayName(" ");
        filler.setItemMeta(fillerMeta);
        for (int i = 0; i < 27; i++) menu.inv.setItem(i, filler);
        for (int i = 0; i < list.size() && i < 7; i++) {
            ForgeClass cls = list.get(i);
            ItemStack icon = new ItemStack(cls.menuIcon());
            ItemMeta meta = icon.getItemMeta();
            meta.setDisplayName(cls.color() + "§l" + cls.displayName());
            List<String> lore = new ArrayList<>(List.of("§7" + cls.tagline(), "",
                    cls.color() + cls.resource().symbol() + " §7Resource: §f" + cls.resource().name(), ""));
            for (SkillDef skill : cls.skills())
                lore.add((skill.slot() < 0 ? "§8[F] " : "§8[" + (skill.slot() + 1) + "] ") + skill.color()
                        + skill.name() + (skill.ultimate() ? " §6★" : ""));
            lore.add("");
            for (String passive : cls.passives()) lore.add("§8• §7" + passive);
            lore.add("");
            lore.add((hero(player) != null && hero(player).cls == cls)
                    ? "§a✔ Your current class"
                    : "§e▶ Click to become a " + cls.displayName());
            meta.setLore(lore);
            meta.setEnchantmentGlintOverride(hero(player) != null && hero(player).cls == cls);
            meta.addItemFlags(ItemFlag.values());
            icon.setItemMeta(meta);
            menu.inv.setItem(10 + i, icon);
        }
        if (hero(player) != null) {
            ItemStack barrier = new ItemStack(Material.BARRIER);
            ItemMeta meta = barrier.getItemMeta();
            meta.setDisplayName("§cLeave your class");
            barrier.setItemMeta(meta);
            menu.inv.setItem(26, barrier);
        }
        player.openInventory(menu.inv);
    }

    // =============================== commands =================================

    static final List<String> SUB = List.of("leave", "talents", "gear", "mode", "xp", "level", "talent",
            "respec", "cast", "give", "take", "dummy", "stats", "reload");

    /**
     * While the forgeClasses bridge is active, /class and /talents are handed to it. /hud handles
     * the admin subcommands classstatus, bossstatus and reload, and otherwise toggles the HUD.
     * /class picks a subcommand, and an unknown one is tried as a class id.
     */
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (forgeClasses != null && forgeClasses.active()
                && command.getName().equalsIgnoreCase("class")) return forgeClasses.route(sender, args);
        if (forgeClasses != null && forgeClasses.active()
                && command.getName().equalsIgnoreCase("talents")) return forgeClasses.route(sender, "tree");
        if (command.getName().equalsIgnoreCase("talents")) {
            if (sender instanceof Player player) openTalents(player);
            return true;
        }
        if (command.getName().equalsIgnoreCase("hud")) {
            if (args.length > 0 && args[0].equalsIgnoreCase("classstatus")
                    && sender.hasPermission("forgehud.admin")) {
                sender.sendMessage("Class provider=" + (isNativeClassProvider()
                        ? "ForgeHUD native" : "ForgeClasses legacy")
                        + " registered=" + String.join(",", classes.keySet()));
                for (Hero hero : heroes.values()) sender.sendMessage(hero.player.getName()
                        + " class=" + hero.cls.id() + " skills=" + hero.cls.skills().size()
                        + " nodes=" + talents.nodes(hero).size()
                        + " companion=" + controls.clients.contains(hero.player.getUniqueId())
                        + " packLoaded=" + packReady.contains(hero.player.getUniqueId()));
                if (forgeClasses != null) for (var entry : forgeClasses.views.entrySet())
                    sender.sendMessage(entry.getKey() + " " + entry.getValue()
                            + " displayed=" + isClassHudDisplayed(Bukkit.getPlayer(entry.getKey())));
                return true;
            }
            if (args.length > 0 && args[0].equalsIgnoreCase("bossstatus")
                    && sender.hasPermission("forgehud.admin")) {
                sender.sendMessage("DungeonForge parties=" + (parties.linked && !parties.failed)
                        + " bosses=" + (dungeonBosses == null ? 0 : dungeonBosses.displays.size())
                        + " packReady=" + packReady.size());
                if (dungeonBosses != null) for (BossDisplay display : dungeonBosses.displays.values())
                    sender.sendMessage(display.id + " phase=" + display.subtitle + " health="
                            + display.health + "/" + display.max + " cast=" + display.castName
                            + " progress=" + display.cast + " viewers=" + display.viewers.size()
                            + " markers=" + Arrays.toString(display.markers) + " hint=" + display.status);
                return true;
            }
            if (args.length > 0 && args[0].equalsIgnoreCase("reload") && sender.hasPermission("forgehud.admin")) {
                readConfig();
                sender.sendMessage("§6ForgeHUD reloaded.");
                return true;
            }
            if (sender instanceof Player player) {
                // remove returns false when the HUD was shown, so one call both tests and toggles.
                if (!hudOff.remove(player.getUniqueId())) {
                    hudOff.add(player.getUniqueId());
                    player.sendMessage("§7HUD hidden.");
                } else player.sendMessage("§7HUD shown.");
            }
            return true;
        }
        // Admin-only subcommands return through deny; menu, leave, talents, tree and stats need no
        // permission.
        boolean admin = sender.hasPermission("forgehud.admin");
        String sub = args.length == 0 ? "menu" : args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "menu" -> {
                if (sender instanceof Player player) menu(player);
            }
            case "leave" -> {
                if (sender instanceof Player player) leave(player, true);
            }
            case "talents", "tree" -> {
                // Admins may open talents for another player; others always get their own.
                Player who = admin && args.length > 1 ? Bukkit.getPlayer(args[1])
                        : sender instanceof Player self ? self : null;
                if (who != null) openTalents(who);
            }
            case "close" -> {
                if (!admin) return deny(sender);
                Player who = args.length > 1 ? Bukkit.getPlayer(args[1]) : null;
                if (who != null) who.closeInventory();
                sender.sendMessage("FORGE_OK");
            }
            case "gear" -> {
                if (!admin) return deny(sender);
                Player who = args.length > 1 ? Bukkit.getPlayer(args[1])
                        : sender instanceof Player self ? self : null;
                ForgeClass cls = args.length > 2 ? classes.get(args[2])
                        : who != null && hero(who) != null ? hero(who).cls : null;
                if (who == null || cls == null) {
                    sender.sendMessage("§7/class gear <player> [class]");
                    return true;
                }
                who.getInventory().addItem(gearSet(cls)).values().forEach(item ->
                        who.getWorld().dropItemNaturally(who.getLocation(), item));
                sender.sendMessage("FORGE_OK");
            }
            case "xp", "level" -> {
                if (!admin) return deny(sender);
                Player who = args.length > 1 ? Bukkit.getPlayer(args[1]) : null;
                Hero hero = who == null ? null : hero(who);
                if (hero == null || args.length < 3) {
                    sender.sendMessage("§7/class " + sub + " <player> <amount>");
                    return true;
                }
                int amount;
                try { amount = Integer.parseInt(args[2]); }
                catch (NumberFormatException e) { sender.sendMessage("§7/class " + sub + " <player> <amount>"); return true; }
                if (sub.equals("xp")) talents.addXp(hero, amount);
                else {
                    // The level is clamped between 1 and talents.maxLevel, XP is reset, and
                    // levelUp runs only when the level went up.
                    int old = hero.level;
                    hero.level = Math.max(1, Math.min(talents.maxLevel(), amount));
                    hero.xp = 0;
                    talents.save(hero);
                    if (hero.level > old) talents.levelUp(hero);
                }
                sender.sendMessage("FORGE_OK level=" + hero.level + " points=" + talents.points(hero));
            }
            case "respec" -> {
                if (!admin) return deny(sender);
                Player who = args.length > 1 ? Bukkit.getPlayer(args[1]) : null;
                Hero hero = who == null ? null : hero(who);
                if (hero != null) {
                    hero.talents.clear();
                    talents.save(hero);
                    talents.apply(hero);
                }
                sender.sendMessage("FORGE_OK");
            }
            case "talent" -> {
                if (!admin) return deny(sender);
                Player who = args.length > 2 ? Bukkit.getPlayer(args[1]) : null;
                Hero hero = who == null ? null : hero(who);
                if (hero != null) {
                    hero.talents.put(args[2], args.length > 3 ? Integer.parseInt(args[3]) : 1);
                    talents.save(hero);
                    talents.apply(hero);
                }
                sender.sendMessage("FORGE_OK");
            }
            case "reload" -> {
                if (!admin) return deny(sender);
                readConfig();
                sender.sendMessage("§6ForgeHUD reloaded.");
            }
            case "mode" -> {
                if (!admin) return deny(sender);
                Player who = args.length > 1 ? Bukkit.getPlayer(args[1])
                        : sender instanceof Player self ? self : null;
                Hero hero = who == null ? null : hero(who);
                if (hero != null) skillMode(hero, args.length > 2
                        ? args[2].equalsIgnoreCase("on") : !hero.skillMode);
                sender.sendMessage("FORGE_OK");
            }
            case "give", "take" -> {
                if (!admin) return deny(sender);
                Player who = args.length > 1 ? Bukkit.getPlayer(args[1]) : null;
                if (who == null) {
                    sender.sendMessage("§7Player not found.");
                    return true;
                }
                if (sub.equals("take")) leave(who, true);
                else {
                    ForgeClass cls = args.length > 2 ? classes.get(args[2].toLowerCase(Locale.ROOT)) : null;
                    if (cls == null) {
                        sender.sendMessage("§7/class give <player> <" + String.join("|", classes.keySet()) + ">");
                        return true;
                    }
                    equip(who, cls);
                }
                sender.sendMessage("FORGE_OK");
            }
            case "dummy" -> {
                if (!admin) return deny(sender);
                if (args.length > 1 && args[1].equalsIgnoreCase("clear")) {
                    int removed = 0;
                    for (World world : Bukkit.getWorlds())
                        for (Entity entity : world.getEntities())
                            if (isDummy(entity)) {
                                entity.remove();
                                removed++;
                            }
                    sender.sendMessage("§7Removed " + removed + " training dummies.");
                    return true;
                }
                if (sender instanceof Player player) {
                    // Between 1 and 12 dummies. A single dummy stands 3 blocks ahead; several
                    // stand on a circle of radius 3 centered 5 blocks ahead, evenly spaced by
                    // angle, each turned to face the player.
                    int count = args.length > 1 ? Math.max(1, Math.min(12, Integer.parseInt(args[1]))) : 1;
                    Location around = player.getLocation().add(Fx.flat(player.getLocation().getDirection())
                            .multiply(count == 1 ? 3 : 5));
                    for (int i = 0; i < count; i++) {
                        double angle = Math.PI * 2 * i / count;
                        Location at = count == 1 ? around
                                : around.clone().add(Math.cos(angle) * 3, 0, Math.sin(angle) * 3);
                        at.setDirection(player.getLocation().toVector().subtract(at.toVector()));
                        dummy(at);
                    }
                }
            }
            case "cast" -> {
                if (!admin) return deny(sender);
                Player who = args.length > 2 ? Bukkit.getPlayer(args[2])
                        : sender instanceof Player self ? self : null;
                Hero hero = who == null ? null : hero(who);
                // Arguments are cast, skill id, optional player and an optional fourth word free,
                // which casts with force.
                SkillDef skill = hero == null || args.length < 2 ? null : hero.cls.skill(args[1]);
                if (skill == null) {
                    sender.sendMessage("§7/class cast <skill> [player] [free] §8(the player must have a class)");
                    return true;
                }
                sender.sendMessage("FORGE_CAST " + skill.id() + " "
                        + cast(hero, skill, args.length > 3 && args[3].equals("free")));
            }
            case "stats" -> {
                // Has no permission check and prints the hero's counters plus any numeric or
                // boolean entries from hero.data; a missing hero reports zeros.
                Player who = args.length > 1 ? Bukkit.getPlayer(args[1])
                        : sender instanceof Player self ? self : null;
                Hero hero = who == null ? null : hero(who);
                sender.sendMessage("FORGE_STATE class=" + (hero == null ? "none" : hero.cls.id())
                        + " resource=" + (hero == null ? 0 : Math.round(hero.resource))
                        + " pips=" + (hero == null ? 0 : hero.cls.pips(hero))
                        + " casts=" + (hero == null ? 0 : hero.casts)
                        + " hits=" + (hero == null ? 0 : hero.hits)
                        + " dealt=" + (hero == null ? 0 : Math.round(hero.dealt))
                        + " healed=" + (hero == null ? 0 : Math.round(hero.healed))
                        + " kills=" + (hero == null ? 0 : hero.kills)
                        + " ambush=" + (hero != null && hero.ambushUntil > now)
                        + " stealth=" + (hero != null && hero.stealthUntil > now)
                        + " fx=" + fx.count() + " frozen=" + frozen.size() + " dots=" + dots.size()
                        + " jumped=" + (hero != null && hero.jumped)
                        + " mode=" + (hero != null && hero.skillMode)
                        + " level=" + (hero == null ? 0 : hero.level)
                        + " xp=" + (hero == null ? 0 : hero.xp)
                        + " spent=" + (hero == null ? 0 : talents.spent(hero))
                        + " set=" + (hero != null && fullSet(hero))
                        + " points=" + (hero == null ? 0 : talents.points(hero))
                        + " maxhp=" + (who == null ? 0 : Math.round(maxHealth(who)))
                        + " hud=" + (who != null && packReady.contains(who.getUniqueId()))
                        + (hero == null ? "" : " " + hero.data.entrySet().stream()
                                .filter(e -> e.getValue() instanceof Number || e.getValue() instanceof Boolean)
                                .map(e -> e.getKey() + "=" + e.getValue()).reduce((a, b) -> a + " " + b).orElse("")));
            }
            default -> {
                // Any other word is tried as a class id, so /class followed by a class id equips
                // it; otherwise usage is shown, listing admin subcommands only to admins.
                ForgeClass cls = classes.get(sub);
                if (cls != null && sender instanceof Player player) equip(player, cls);
                else sender.sendMessage("§6/class §7— choose a class · §f/class leave · /class "
                        + String.join(" | ", classes.keySet())
                        + (admin ? " §8· admin: " + String.join(" ", SUB) : ""));
            }
        }
        return true;
    }

    /**
     * Returns true so Bukkit does not also print the command's usage text.
     */
    boolean deny(CommandSender sender) {
        sender.sendMessage("§cYou lack forgehud.admin.");
        return true;
    }

    /**
     * /hud always suggests its three admin words; /class defers to the bridge's command while it
     * is active. The first argument completes class ids and subcommands, and cast completes skill
     * ids. null lets Bukkit fall back to online player names.
     */
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        if (command.getName().equalsIgnoreCase("hud")) return List.of("reload", "bossstatus", "classstatus");
        if (command.getName().equalsIgnoreCase("class") && forgeClasses != null && forgeClasses.active()) {
            PluginCommand pluginCommand = Bukkit.getPluginCommand("forgeclasses:forgeclass");
            if (pluginCommand != null) return pluginCommand.tabComplete(sender, "forgeclass", args);
        }
        if (args.length == 1) {
            List<String> out = new ArrayList<>(classes.keySet());
            out.addAll(SUB);
            return out.stream().filter(s -> s.startsWith(args[0].toLowerCase(Locale.ROOT))).toList();
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("cast") && sender instanceof Player player
                && hero(player) != null)
            return hero(player).cls.skills().stream().map(SkillDef::id)
                    .filter(s -> s.startsWith(args[1])).toList();
        if (args.length == 3 && args[0].equalsIgnoreCase("give")) return new ArrayList<>(classes.keySet());
        return null;
    }
}
