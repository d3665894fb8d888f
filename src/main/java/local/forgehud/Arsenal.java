/*
 * Builds the plugin's catalogue of custom items from the bundled arsenal.yml and turns each entry
 * into a tagged ItemStack. Every produced item carries its id in a persistent-data string under
 * idKey, and the listeners look that id back up in defs to decide what a use or a drink does.
 * Paper-based items run engine actions on right-click: chests need a matching key and play a
 * reveal before granting rung-scaled loot, while scrolls, tomes, runes and coin pouches act at
 * once. The /arsenal command and the PartyMenu panels browse the same defs through list(), and
 * admins can grant items from either.
 */
package local.forgehud;

import com.google.common.collect.HashMultimap;

import io.papermc.paper.datacomponent.DataComponentTypes;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import local.forgehud.api.Hero;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.inventory.EquipmentSlotGroup;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * The Arsenal — a catalogue of weapon packs plus potions, scrolls, keys, coins,
 * tomes and runes, loaded from {@code arsenal.yml}. Items carry a "forge_item"
 * PDC id and engine actions (keys that open loot chests, scrolls that teleport,
 * potions that feed the hero's resource).
 *
 * <p>{@code /arsenal} opens the catalogue panel; {@code /arsenal give <player> <item>}
 * hands items to a player (admin).</p>
 */
final class Arsenal implements TabExecutor, Listener {

    /**
     * One catalogue entry; extra keeps every raw YAML field as a string, so engine data such as
     * effect, tier, scroll, tome, rune and coin is read from it rather than from dedicated fields.
     */
    record Def(String id, String name, String category, String pack, String kind,
               Material base, String rarity, int color, String model, Map<String, String> extra) {}

    /**
     * Insertion order sets the order of the home panel; every label starts with a two-character
     * colour code that item() and browse() strip with substring(2).
     */
    static final Map<String, String> CATEGORY = new LinkedHashMap<>() {{
        put("abyssal", "§5Abyssal Arsenal");
        put("infernal", "§6Infernal Arsenal");
        put("celestial", "§eCelestial Arsenal");
        put("sepulchral", "§aSepulchral Arsenal");
        put("potions", "§cPotions & Elixirs");
        put("keys", "§6Keys & Loot Chests");
        put("treasure", "§bCoins, Gems & Runes");
        put("arcana", "§dScrolls & Tomes");
        put("materials", "§7Crafting Materials");
        put("provisions", "§eProvisions");
        put("relics", "§6Relics");
    }};

    /** Base material per item kind. */
    static final Map<String, Material> BASE = Map.ofEntries(
            Map.entry("sword", Material.NETHERITE_SWORD),
            Map.entry("greatsword", Material.NETHERITE_SWORD),
            Map.entry("dagger", Material.NETHERITE_SWORD),
            Map.entry("battleaxe", Material.NETHERITE_AXE),
            Map.entry("warhammer", Material.MACE),
            Map.entry("spear", Material.NETHERITE_SWORD),
            Map.entry("scythe", Material.NETHERITE_HOE),
            Map.entry("staff", Material.BLAZE_ROD),
            Map.entry("bow", Material.BOW),
            Map.entry("crossbow", Material.CROSSBOW),
            Map.entry("shield", Material.SHIELD),
            Map.entry("pickaxe", Material.NETHERITE_PICKAXE),
            Map.entry("axe", Material.NETHERITE_AXE),
            Map.entry("shovel", Material.NETHERITE_SHOVEL),
            Map.entry("hoe", Material.NETHERITE_HOE));

    /** Attack damage and attack speed per melee kind. */
    static final Map<String, double[]> MELEE = Map.of(
            "sword", new double[]{8, 1.6},
            "greatsword", new double[]{12, 0.9},
            "dagger", new double[]{6, 2.4},
            "battleaxe", new double[]{11, 0.9},
            "warhammer", new double[]{10, 0.8},
            "spear", new double[]{9, 1.2},
            "scythe", new double[]{10, 1.1},
            "staff", new double[]{7, 1.3});

    /** Chest and key tiers, lowest first. */
    static final List<String> TIERS = List.of("copper", "silver", "gold", "crystal", "bone", "sun");

    /**
     * Rarity names not listed here fall back to white text in item().
     */
    static final Map<String, String> RARITY_COLOR = Map.of(
            "COMMON", "§f", "UNCOMMON", "§a", "RARE", "§9",
            "EPIC", "§5", "LEGENDARY", "§6", "MYTHIC", "§d");

    /**
     * Supplies resources, namespaced keys, the logger, heroes and the effects helper used
     * throughout.
     */
    final ForgeCore core;
    /**
     * Persistent-data key holding the catalogue id; id() reads it and item() writes it, so the two
     * must stay in step.
     */
    final NamespacedKey idKey;
    /**
     * Keyed by id in YAML order; a repeated id replaces the earlier entry's value but keeps its
     * original position.
     */
    final Map<String, Def> defs = new LinkedHashMap<>();

    /**
     * Loads the catalogue at once, so defs is filled before any listener or command can run.
     */
    Arsenal(ForgeCore core) {
        this.core = core;
        this.idKey = core.key("forge_item");
        load();
    }

    /**
     * Entries are added to defs without clearing it first, so calling this again overlays the file
     * onto what is already loaded.
     */
    void load() {
        // A missing resource only logs a warning and leaves the catalogue empty.
        InputStream in = core.getResource("arsenal.yml");
        if (in == null) {
            core.getLogger().warning("arsenal.yml missing");
            return;
        }
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
        for (Map<?, ?> raw : yml.getMapList("items")) {
            Map<String, String> f = new HashMap<>();
            // Every value goes through String.valueOf, so a YAML null becomes the text "null";
            // that is why other methods test pack both for null (key absent) and for "null".
            raw.forEach((k, v) -> f.put(String.valueOf(k), String.valueOf(v)));
            String kind = f.getOrDefault("kind", "");
            // An explicit base wins, then the per-kind default; an unknown name or kind falls back
            // to PAPER, and PAPER is exactly what marks an item for the right-click engine actions
            // in use().
            Material base = f.containsKey("base") ? Material.matchMaterial(f.get("base"))
                    : BASE.get(kind);
            if (base == null) base = Material.PAPER;
            // Category falls back to pack, so pack weapons also match their pack name as a
            // category; rarity defaults to EPIC for pack items and COMMON otherwise; colour is hex
            // text, e.g. "3a8cff" parses to 0x3a8cff.
            defs.put(f.get("id"), new Def(f.get("id"), f.get("name"),
                    f.containsKey("category") ? f.get("category") : f.get("pack"), f.get("pack"),
                    kind, base, f.getOrDefault("rarity", f.containsKey("pack") ? "EPIC" : "COMMON"),
                    Integer.parseInt(f.getOrDefault("color", "ffffff"), 16), f.get("model"), f));
        }
        core.getLogger().info("Arsenal loaded " + defs.size() + " items.");
    }

    /**
     * Returns null for plain items or items without the tag; defs.get(null) then simply yields
     * null, which the listeners treat as not an arsenal item.
     */
    String id(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return null;
        return item.getItemMeta().getPersistentDataContainer().get(idKey, PersistentDataType.STRING);
    }

    /**
     * Amount is clamped to 1..max stack size, e.g. 0 becomes 1 and 100 on a 64-stack material
     * becomes 64, so callers wanting more must split, as give() does.
     */
    ItemStack item(Def d, int amount) {
        ItemStack it = new ItemStack(d.base(), Math.max(1, Math.min(d.base().getMaxStackSize(), amount)));
        ItemMeta m = it.getItemMeta();
        // Builds a hex colour code from the def's colour via Armory.hex, followed by bold
        // formatting, before the name.
        m.setDisplayName("§x" + Armory.hex(d.color()) + "§l" + d.name());
        List<String> lore = new ArrayList<>();
        // First lore line is rarity plus the pack label, or the category label when there is no
        // pack, with its colour code stripped and upper-cased; a category missing from CATEGORY
        // shows as ITEM.
        lore.add(RARITY_COLOR.getOrDefault(d.rarity(), "§f") + d.rarity()
                + " §8• " + (d.pack() != null && !d.pack().equals("null")
                    ? CATEGORY.get(d.pack()).substring(2).toUpperCase(Locale.ROOT) : CATEGORY.getOrDefault(d.category(), "§7Item").substring(2).toUpperCase(Locale.ROOT)));
        lore.addAll(describe(d));
        m.setLore(lore);
        // Only pack items of a melee kind get custom attack stats.
        double[] melee = MELEE.get(d.kind());
        if (melee != null && d.pack() != null && !d.pack().equals("null")) {
            // Replaces the material's default modifiers with an empty set first, so only the two
            // below apply.
            m.setAttributeModifiers(HashMultimap.create());
            // The value is offset from the player's base attack damage of 1, so a sword's 8 is
            // stored as +7.
            m.addAttributeModifier(Attribute.ATTACK_DAMAGE, new AttributeModifier(core.key("arsenal_damage"),
                    melee[0] - 1, AttributeModifier.Operation.ADD_NUMBER, EquipmentSlotGroup.MAINHAND));
            // The value is offset from the base attack speed of 4, so a sword's 1.6 is stored as
            // -2.4.
            m.addAttributeModifier(Attribute.ATTACK_SPEED, new AttributeModifier(core.key("arsenal_speed"),
                    melee[1] - 4, AttributeModifier.Operation.ADD_NUMBER, EquipmentSlotGroup.MAINHAND));
        }
        if (d.pack() != null && !d.pack().equals("null")) enchant(m, d);
        // Only items whose base yields PotionMeta and that define an effect get the custom effects
        // and tint; drink() relies on these effects being on the item.
        if (m instanceof PotionMeta pm && d.extra().containsKey("effect")) {
            pm.setColor(Color.fromRGB(d.color()));
            for (PotionEffect e : effects(d.extra().get("effect"))) pm.addCustomEffect(e, true);
        }
        // Enchanted pack items show no glint because the override is forced off.
        m.setEnchantmentGlintOverride(false);
        // The id is written last on the meta so every path above still ends up tagged.
        m.getPersistentDataContainer().set(idKey, PersistentDataType.STRING, d.id());
        it.setItemMeta(m);
        // Item model and tooltip style are set as data components after the meta is applied.
        it.setData(DataComponentTypes.ITEM_MODEL, Key.key(d.model()));
        it.setData(DataComponentTypes.TOOLTIP_STYLE, Key.key("forgehud", "talent"));
        return it;
    }

    /** Enchants by item kind, with a pack-specific extra. */
    void enchant(ItemMeta m, Def d) {
        // Unbreaking III is added again after the kind branches, so every pack item ends with it,
        // including bows and crossbows.
        String k = d.kind(), p = d.pack();
        // Melee kinds always get Sharpness IV plus one level-II enchant picked by pack; unlisted
        // packs get Sweeping Edge.
        if (MELEE.containsKey(k)) {
            m.addEnchant(Enchantment.SHARPNESS, 4, true);
            m.addEnchant(switch (p) {
                case "infernal" -> Enchantment.FIRE_ASPECT;
                case "abyssal" -> Enchantment.LOOTING;
                case "celestial" -> Enchantment.KNOCKBACK;
                default -> Enchantment.SWEEPING_EDGE;
            }, 2, true);
        } else if (k.equals("bow")) {
            m.addEnchant(Enchantment.POWER, 4, true);
            if (p.equals("infernal")) m.addEnchant(Enchantment.FLAME, 1, true);
            if (p.equals("celestial")) m.addEnchant(Enchantment.INFINITY, 1, true);
            if (p.equals("abyssal")) m.addEnchant(Enchantment.PUNCH, 1, true);
        } else if (k.equals("crossbow")) {
            m.addEnchant(Enchantment.QUICK_CHARGE, 2, true);
            if (p.equals("celestial")) m.addEnchant(Enchantment.MULTISHOT, 1, true);
            else m.addEnchant(Enchantment.PIERCING, 3, true);
        } else if (k.equals("shield")) {
            m.addEnchant(Enchantment.UNBREAKING, 3, true);
        } else { // tools
            m.addEnchant(Enchantment.EFFICIENCY, 5, true);
            m.addEnchant(Enchantment.UNBREAKING, 3, true);
            if (p.equals("abyssal")) m.addEnchant(Enchantment.FORTUNE, 2, true);
            if (p.equals("sepulchral")) m.addEnchant(Enchantment.MENDING, 1, true);
        }
        m.addEnchant(Enchantment.UNBREAKING, 3, true);
    }

    /**
     * Builds the descriptive lore lines from extra and the id prefix; several blocks can add lines
     * for the same item.
     */
    List<String> describe(Def d) {
        List<String> out = new ArrayList<>();
        Map<String, String> x = d.extra();
        // Unrecognised effect names, including titan, get the final default text.
        if (x.containsKey("effect")) out.add("§7" + switch (x.get("effect")) {
            case "health" -> "Restores 10 health.";
            case "mana" -> "Restores 60 of your class resource.";
            case "energy" -> "Restores 60 energy and quickens you.";
            case "fury" -> "Grants 50 fury and brief strength.";
            case "strength" -> "Strength II for 3 minutes.";
            case "swiftness" -> "Speed II for 3 minutes.";
            case "shadow" -> "Invisibility for 90 seconds.";
            default -> "Strength, resistance and a titan's vigour.";
        });
        // Keys and chests are recognised by id prefix, and the tier text comes from extra, so the
        // id and the tier field must agree.
        if (d.id().startsWith("key_")) out.add("§7Opens a matching " + tierName(x.get("tier")) + ".");
        if (d.id().startsWith("chest_")) {
            out.add("§7Right-click with a §f" + tierKey(x.get("tier")) + "§7 in your bag");
            out.add("§7to break the seal.");
        }
        if (x.containsKey("coin")) out.add(x.get("coin").equals("pouch")
                ? "§7Right-click to count out the coins." : "§7Currency of the realm.");
        if (x.containsKey("rune")) out.add("§7Right-click: 10 minutes of runic power.");
        if (x.containsKey("scroll")) out.add("§7" + switch (x.get("scroll")) {
            case "recall" -> "Channel 3s, then return to your spawn point.";
            case "blink" -> "Teleport up to 12 blocks forward.";
            case "warding" -> "Ward yourself: resistance and absorption.";
            default -> "Unroll for a handful of treasure.";
        });
        if (x.containsKey("tome")) out.add("§7Study to gain its blessing for 5 minutes.");
        if (d.category() != null && d.category().equals("materials")) out.add("§7A crafting reagent.");
        if (d.category() != null && d.category().equals("relics")) out.add("§7A priceless relic. Merchants pay handsomely.");
        return out;
    }

    /**
     * A null or unknown tier maps to the sun-tier name, as the default branch covers it.
     */
    static String tierName(String t) {
        return switch (t == null ? "" : t) {
            case "copper" -> "Weathered Chest";
            case "silver" -> "Ironbound Chest";
            case "gold" -> "Gilded Chest";
            case "crystal" -> "Arcane Coffer";
            case "bone" -> "Ossuary Reliquary";
            default -> "Celestial Reliquary";
        };
    }

    /**
     * Same tier mapping as tierName, naming the key instead; open() uses it in the locked message.
     */
    static String tierKey(String t) {
        return switch (t == null ? "" : t) {
            case "copper" -> "Copper Key";
            case "silver" -> "Silver Key";
            case "gold" -> "Gilded Key";
            case "crystal" -> "Crystal Key";
            case "bone" -> "Ossuary Key";
            default -> "Celestial Key";
        };
    }

    /**
     * Durations are in ticks and amplifiers count from zero, e.g. 3600 ticks is 3 minutes at 20
     * per second and amplifier 1 is level II; "mana" has no case and gets the default 10-second
     * Regeneration I.
     */
    static List<PotionEffect> effects(String kind) {
        return switch (kind) {
            case "health" -> List.of(new PotionEffect(PotionEffectType.INSTANT_HEALTH, 1, 1),
                    new PotionEffect(PotionEffectType.REGENERATION, 100, 1));
            case "energy" -> List.of(new PotionEffect(PotionEffectType.SPEED, 600, 0));
            case "fury" -> List.of(new PotionEffect(PotionEffectType.STRENGTH, 300, 0));
            case "strength" -> List.of(new PotionEffect(PotionEffectType.STRENGTH, 3600, 1));
            case "swiftness" -> List.of(new PotionEffect(PotionEffectType.SPEED, 3600, 1),
                    new PotionEffect(PotionEffectType.JUMP_BOOST, 3600, 0));
            case "shadow" -> List.of(new PotionEffect(PotionEffectType.INVISIBILITY, 1800, 0));
            // Absorption amplifier 3 means level IV for one minute.
            case "titan" -> List.of(new PotionEffect(PotionEffectType.STRENGTH, 1200, 1),
                    new PotionEffect(PotionEffectType.RESISTANCE, 1200, 1),
                    new PotionEffect(PotionEffectType.ABSORPTION, 1200, 3));
            default -> List.of(new PotionEffect(PotionEffectType.REGENERATION, 200, 0));
        };
    }

    /* ----------------------------------------------------------------- */
    /* Consumables                                                        */
    /* ----------------------------------------------------------------- */
    @EventHandler
    public void drink(PlayerItemConsumeEvent e) {
        // The potion's own effects come from the PotionMeta built in item(); this handler only
        // adds the resource gain and effects.
        Def d = defs.get(id(e.getItem()));
        if (d == null || !d.extra().containsKey("effect")) return;
        Player p = e.getPlayer();
        Hero h = core.hero(p);
        String eff = d.extra().get("effect");
        // Only resource potions feed the hero: fury adds 50, mana, energy and titan add 60;
        // players with no hero still get the sparks and sound.
        if (h != null && (eff.equals("mana") || eff.equals("energy") || eff.equals("fury") || eff.equals("titan"))) {
            h.gain(eff.equals("fury") ? 50 : 60);
        }
        core.fx().sparks(p.getLocation().add(0, 1.2, 0), Color.fromRGB(d.color()), 8, 0.25);
        Fx.sound(p.getLocation(), Sound.BLOCK_BREWING_STAND_BREW, 0.6f, 1.6f);
    }

    /* ----------------------------------------------------------------- */
    /* Engine actions: seals, scrolls, tomes, runes, coins                */
    /* ----------------------------------------------------------------- */
    @EventHandler(ignoreCancelled = false)
    public void use(PlayerInteractEvent e) {
        // Handles right-clicks only, with or without a targeted block; runs even if another
        // listener cancelled the event.
        if (e.getAction() != Action.RIGHT_CLICK_AIR && e.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        ItemStack item = e.getItem();
        Def d = defs.get(id(item));
        // Only PAPER-based defs take engine actions, so weapons, potions and other materials keep
        // their normal behaviour.
        if (d == null || d.base() != Material.PAPER) return;
        Player p = e.getPlayer();
        Map<String, String> x = d.extra();
        // Cancelled before dispatch so the vanilla interaction never happens, even when no branch
        // below matches.
        e.setCancelled(true);
        // Chests are checked by id prefix first; each branch consumes its own item, and open()
        // consumes only once a key is found, so a sealed chest is kept.
        if (d.id().startsWith("chest_")) open(p, item, d);
        else if (x.containsKey("scroll")) scroll(p, item, x.get("scroll"));
        else if (x.containsKey("tome")) { consume(item); tome(p, x.get("tome")); }
        else if (x.containsKey("rune")) { consume(item); rune(p, x.get("rune"), Color.fromRGB(d.color())); }
        else if ("pouch".equals(x.get("coin"))) {
            // The pouch yields 2 to 7 gold coins and 6 to 25 silver coins, since the random term
            // truncates to 0..5 and 0..19.
            consume(item);
            give(p, defs.get("coin_gold"), 2 + (int) (Math.random() * 6));
            give(p, defs.get("coin_silver"), 6 + (int) (Math.random() * 20));
            Fx.sound(p.getLocation(), Sound.BLOCK_CHAIN_PLACE, 1f, 1.6f);
        }
    }

    /**
     * Lowers the given stack's count by one; the stack passed in must be the one actually in the
     * inventory for this to use the item up.
     */
    void consume(ItemStack item) {
        item.setAmount(item.getAmount() - 1);
    }

    /**
     * Splits the amount into stacks no larger than the material allows, e.g. 16 swords with max
     * stack 1 are added one by one, and drops whatever the inventory rejects; a null def, such as
     * a coin id absent from the file, does nothing.
     */
    void give(Player p, Def d, int amount) {
        if (d == null) return;
        while (amount > 0) {
            int n = Math.min(amount, d.base().getMaxStackSize());
            p.getInventory().addItem(item(d, n)).values()
                    .forEach(o -> p.getWorld().dropItemNaturally(p.getLocation(), o));
            amount -= n;
        }
    }

    /**
     * Opens a chest with the matching key from the player's inventory, consuming
     * both, plays the reveal animation and grants the loot; whatever does not fit
     * drops at the player's feet.
     */
    void open(Player p, ItemStack chest, Def d) {
        // The required key id is "key_" plus the chest's tier, so a chest without a tier field
        // looks for "key_null".
        String tier = d.extra().get("tier");
        ItemStack key = null;
        // Takes the first matching stack in inventory order.
        for (ItemStack slot : p.getInventory().getContents()) {
            Def kd = defs.get(id(slot));
            if (kd != null && kd.id().equals("key_" + tier)) { key = slot; break; }
        }
        if (key == null) {
            p.sendActionBar(Component.text("§7Sealed — you need a §f" + tierKey(tier)));
            Fx.sound(p.getLocation(), Sound.BLOCK_CHEST_LOCKED, 1f, 1f);
            return;
        }
        // The key is consumed before the chest, and the chest is cloned at amount 1 first, because
        // consuming the last chest may empty the original stack that the display still needs.
        consume(key);
        ItemStack shown = chest.clone();
        shown.setAmount(1);
        consume(chest);
        // Rung is the tier's position in TIERS, 0 for copper up to 5 for sun; it scales the burst
        // and the loot.
        int rung = TIERS.indexOf(tier);
        Color c = Color.fromRGB(d.color());
        // The display appears 1.6 blocks along the look direction from the eyes and 0.3 below.
        Location stage = p.getEyeLocation().add(p.getEyeLocation().getDirection().multiply(1.6)).add(0, -0.3, 0);
        ItemDisplay chestView = core.fx().item(stage, shown, 0.9f, c);
        Fx.sound(stage, Sound.BLOCK_CHEST_OPEN, 1f, 0.8f);
        Fx.sound(stage, Sound.BLOCK_AMETHYST_BLOCK_RESONATE, 1f, 1.4f);
        // Each frame lifts the display 0.012 blocks and spins it 0.35 per frame; the final
        // callback removes the display.
        core.fx().seq(26, frame -> {
            // If the display is gone the frame does nothing, including frame 24, so the loot
            // depends on the display still existing then.
            if (!chestView.isValid()) return;
            Location at = stage.clone().add(0, frame * 0.012, 0);
            Fx.aim(chestView, at, new Vector(0, 1, 0), frame * 0.35, 0.9f);
            if (frame % 3 == 0) stage.getWorld().spawnParticle(Particle.END_ROD, stage, 2, 0.2, 0.2, 0.2, 0.02);
            // The burst and the loot happen once, on frame 24; e.g. gold (rung 2) gives impact
            // size 2.8 and 60 totem particles.
            if (frame == 24) {
                core.fx().impact(stage, c, 2.2f + rung * 0.3f);
                stage.getWorld().spawnParticle(Particle.TOTEM_OF_UNDYING, stage, 30 + rung * 15, 0.3, 0.3, 0.3, 0.4);
                Fx.sound(stage, Sound.ENTITY_PLAYER_LEVELUP, 1f, 1.2f);
                for (ItemStack loot : loot(rung)) {
                    p.getInventory().addItem(loot).values()
                            .forEach(o -> p.getWorld().dropItemNaturally(p.getLocation(), o));
                    // Each loot line names the amount and display name of the stack before any
                    // leftover was dropped.
                    p.sendMessage("§8+ §r" + loot.getAmount() + "× " + loot.getItemMeta().getDisplayName());
                }
            }
        }, chestView::remove);
    }

    /** Loot scales with the opened chest's rung (0 copper … 5 sun). */
    List<ItemStack> loot(int rung) {
        // Coins are silver for rungs 0-1, gold for 2-3 and platinum for 4-5, counting 4 + 3×rung +
        // 0..5, e.g. rung 2 gives 10 to 15 gold.
        List<ItemStack> out = new ArrayList<>();
        Random r = new Random();
        String coin = rung < 2 ? "coin_silver" : rung < 4 ? "coin_gold" : "coin_platinum";
        out.add(item(defs.get(coin), 4 + rung * 3 + r.nextInt(6)));
        // Potions and provisions are always in the pool; materials join from rung 1, arcana and
        // non-coin treasure from rung 2, relics from rung 4; defs with no category are skipped.
        List<Def> pool = new ArrayList<>();
        for (Def d : defs.values()) {
            String c = d.category();
            if (c == null) continue;
            if (c.equals("potions") || c.equals("provisions")
                    || (c.equals("materials") && rung >= 1)
                    || (c.equals("arcana") && rung >= 2)
                    || (c.equals("treasure") && !d.id().startsWith("coin") && rung >= 2)
                    || (c.equals("relics") && rung >= 4)) pool.add(d);
        }
        // Draws 2 + rung items with replacement; paper-based materials come 1 to 3 at a time,
        // everything else singly.
        for (int i = 0; i < 2 + rung; i++) {
            Def d = pool.get(r.nextInt(pool.size()));
            out.add(item(d, d.base() == Material.PAPER && d.category().equals("materials") ? 1 + r.nextInt(3) : 1));
        }
        // From rung 3 a pack item may drop; from rung 1 a key, sometimes one tier higher.
        if (rung >= 3 && r.nextDouble() < 0.25 + rung * 0.12) {
            List<Def> spoils = defs.values().stream().filter(d -> d.pack() != null && !d.pack().equals("null")).toList();
            out.add(item(spoils.get(r.nextInt(spoils.size())), 1));
        }
        if (rung >= 1 && r.nextDouble() < 0.3) {
            // The key is usually the opened chest's own tier, one tier higher a quarter of the
            // time, capped at index 5 (sun).
            out.add(item(defs.get("key_" + TIERS.get(Math.min(5, rung + (r.nextDouble() < 0.25 ? 1 : 0)))), 1));
        }
        return out;
    }

    /**
     * The scroll is consumed before any effect runs, so an interrupted recall still uses it up;
     * unknown kinds take the green colour and the treasure branch.
     */
    void scroll(Player p, ItemStack scrollItem, String kind) {
        Location at = p.getLocation();
        Color c = kind.equals("recall") ? Color.fromRGB(0x3a8cff)
                : kind.equals("blink") ? Color.fromRGB(0xb35cff)
                : kind.equals("warding") ? Color.fromRGB(0xffd35a) : Color.fromRGB(0x2ecc71);
        consume(scrollItem);
        core.fx().castSigil(at, "lightwarden", c, 1.6f, false);
        Fx.sound(at, Sound.ITEM_BOOK_PAGE_TURN, 1f, 1f);
        switch (kind) {
            case "recall" -> {
                // Destination is the player's respawn point, or the world spawn when none is set,
                // fixed at cast time.
                Location home = p.getRespawnLocation() != null ? p.getRespawnLocation() : p.getWorld().getSpawnLocation();
                core.fx().sigil(at, 2.0, Fx.SKY, 60, 4);
                core.fx().seq(60, t -> {
                    if (!p.isOnline()) return;
                    // Leaving a one-block radius of the cast point pauses the countdown with a
                    // warning each frame, but returning within that radius lets it continue.
                    if (p.getLocation().distanceSquared(at) > 1) {
                        if (t < 59) p.sendActionBar(Component.text("§cRecall interrupted"));
                        return;
                    }
                    // Every 10 frames the bar shows 3 - t/20, so 3 at frames 0-19, 2 at 20-39 and
                    // 1 at 40-59.
                    if (t % 10 == 0) p.sendActionBar(Component.text("§bRecalling… " + (3 - t / 20) + "s"));
                    // Teleport happens only on the last frame and only if the player is still in
                    // range then.
                    if (t == 59) {
                        core.fx().pillar(at, 8, Fx.SKY, 0.8, 4);
                        p.teleport(home);
                        Fx.sound(home, Sound.ENTITY_ENDERMAN_TELEPORT, 1f, 1f);
                        core.fx().pillar(home, 8, Fx.SKY, 0.8, 4);
                    }
                });
            }
            case "blink" -> {
                Vector dir = p.getEyeLocation().getDirection();
                // Casts up to 12 blocks from the feet along the look direction, ignoring fluids and
                // passable blocks.
                RayTraceResult hit = p.getWorld().rayTraceBlocks(p.getLocation(), dir, 12, FluidCollisionMode.NEVER, true);
                // Stops one block short of the first solid hit, never below zero, e.g. a wall at 5
                // blocks gives a 4-block blink.
                double reach = hit == null ? 12 : Math.max(0, hit.getHitPosition().distance(p.getLocation().toVector()) - 1);
                // The offset is applied from the feet location along the eye direction, and the
                // player keeps facing the same way.
                Location to = p.getLocation().add(dir.clone().multiply(reach));
                to.setDirection(dir);
                core.fx().beam(at.clone().add(0, 1, 0), to.clone().add(0, 1, 0), Fx.VIOLET, 0.4, 3);
                p.teleport(to);
                // Falling distance is reset so a downward blink does not cause fall damage.
                p.setFallDistance(0);
                Fx.sound(to, Sound.ENTITY_ENDERMAN_TELEPORT, 1f, 1.4f);
            }
            case "warding" -> {
                // 20 × 60 ticks is one minute: Resistance II and Absorption III.
                p.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, 20 * 60, 1));
                p.addPotionEffect(new PotionEffect(PotionEffectType.ABSORPTION, 20 * 60, 2));
                core.fx().shockwave(at, 3, Fx.HOLY, 5);
            }
            default -> {
                // Treasure scrolls roll the same loot as a rung-1 (silver) chest; leftovers drop
                // at the cast point.
                for (ItemStack loot : loot(1)) {
                    p.getInventory().addItem(loot).values()
                            .forEach(o -> p.getWorld().dropItemNaturally(at, o));
                }
                core.fx().impact(at.clone().add(0, 1, 0), c, 2);
            }
        }
    }

    void tome(Player p, String kind) {
        // 20 × 60 × 5 ticks is five minutes; unknown tome kinds take the default Regeneration and
        // Health Boost II pair.
        int t = 20 * 60 * 5;
        switch (kind) {
            case "fire" -> { p.addPotionEffect(new PotionEffect(PotionEffectType.FIRE_RESISTANCE, t, 0));
                p.addPotionEffect(new PotionEffect(PotionEffectType.STRENGTH, t, 0)); }
            case "frost" -> { p.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, t, 0));
                p.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, t, 0)); }
            case "shadow" -> { p.addPotionEffect(new PotionEffect(PotionEffectType.NIGHT_VISION, t, 0));
                p.addPotionEffect(new PotionEffect(PotionEffectType.HASTE, t, 1)); }
            default -> { p.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION, t, 0));
                p.addPotionEffect(new PotionEffect(PotionEffectType.HEALTH_BOOST, t, 1)); }
        }
        core.fx().pillar(p.getLocation(), 6, Fx.HOLY, 0.7, 6);
        Fx.sound(p.getLocation(), Sound.BLOCK_ENCHANTMENT_TABLE_USE, 1f, 1f);
    }

    void rune(Player p, String elem, Color c) {
        // Ten minutes in ticks; every rune grants a single level-I effect, with Regeneration for
        // unknown elements.
        int t = 20 * 60 * 10;
        PotionEffectType grants = switch (elem) {
            case "fire" -> PotionEffectType.FIRE_RESISTANCE;
            case "frost" -> PotionEffectType.SPEED;
            case "storm" -> PotionEffectType.HASTE;
            case "earth" -> PotionEffectType.RESISTANCE;
            case "shadow" -> PotionEffectType.NIGHT_VISION;
            default -> PotionEffectType.REGENERATION;
        };
        p.addPotionEffect(new PotionEffect(grants, t, 0));
        core.fx().sigil(p.getLocation(), 1.6, Fx.VIOLET, 30, 6);
        core.fx().glow(p.getLocation().add(0, 1, 0), c, 2.0f, 6);
        Fx.sound(p.getLocation(), Sound.BLOCK_BEACON_POWER_SELECT, 1f, 1.5f);
    }

    /* ----------------------------------------------------------------- */
    /* GUI + commands                                                     */
    /* ----------------------------------------------------------------- */
    void home(Player p) {
        // Category cards start at slot 10 and step by 2, jumping by 4 after column 7, so they fill
        // 10, 12, 14, 16, then 20, 22, 24, 26, then 28, 30, 32 for the eleven categories.
        PartyMenu m = new PartyMenu(core, p, "Arsenal • Weapons, tools & treasures");
        int slot = 10;
        for (Map.Entry<String, String> e : CATEGORY.entrySet()) {
            List<Def> cat = list(e.getKey());
            // Categories with no defs are skipped and take no slot.
            if (cat.isEmpty()) continue;
            // The card is the category's first def with its name and lore overwritten.
            ItemStack card = item(cat.get(0), 1);
            ItemMeta cm = card.getItemMeta();
            cm.setDisplayName(e.getValue() + " §8(" + cat.size() + ")");
            cm.setLore(List.of("§7Click to browse"));
            card.setItemMeta(cm);
            m.inv.setItem(slot, card);
            String key = e.getKey();
            // The key is copied to a local so each card's action browses its own category.
            m.actions.put(slot, pl -> browse(pl, key));
            slot += slot % 9 == 7 ? 4 : 2;
        }
        m.button(49, Material.BARRIER, "§cClose", List.of(), pl -> pl.closeInventory());
        m.show();
    }

    /**
     * Matches a def whose pack or category equals the key; since category defaults to pack in
     * load(), pack items are found either way.
     */
    List<Def> list(String key) {
        return defs.values().stream().filter(d -> key.equals(d.pack()) || key.equals(d.category())).toList();
    }

    void browse(Player p, String key) {
        PartyMenu m = new PartyMenu(core, p, "Arsenal • " + CATEGORY.getOrDefault(key, key).substring(2));
        List<Def> all = list(key);
        boolean admin = p.hasPermission("forgehud.admin");
        for (int i = 0; i < all.size() && i < 28; i++) {
            // Lays out a 7-wide grid starting at slot 10 and skipping the border columns, e.g. i=7
            // goes to 19 and i=27 to 43; more than 28 defs are not shown.
            int slot = 10 + (i / 7) * 9 + i % 7;
            Def d = all.get(i);
            m.inv.setItem(slot, item(d, 1));
            // Only admins get click actions; stackable items are granted 16 at a time, others one.
            if (admin) m.actions.put(slot, pl -> give(pl, d, d.base().getMaxStackSize() > 1 ? 16 : 1));
        }
        m.button(45, Material.ARROW, "§7Back", List.of(), this::home);
        if (admin) {
            m.button(53, Material.TOTEM_OF_UNDYING, "§aTake the whole set", List.of("§7Admin: grant every item shown"),
                    pl -> { for (Def d : all) give(pl, d, 1); });
        }
        m.show();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // The give subcommand checks the admin permission before anything else.
        if (args.length > 0 && args[0].equalsIgnoreCase("give")) {
            if (!sender.hasPermission("forgehud.admin")) {
                sender.sendMessage("§cOnly admins can grant arsenal items.");
                return true;
            }
            // The target must be an online player matched by exact name; a missing target or item
            // argument prints usage.
            Player target = args.length > 1 ? Bukkit.getPlayerExact(args[1]) : null;
            if (target == null || args.length < 3) {
                sender.sendMessage("§7/arsenal give <player> <item|pack|category> [amount]");
                return true;
            }
            // The optional amount is raised to at least 1.
            int amount;
            try { amount = args.length > 3 ? Math.max(1, Integer.parseInt(args[3])) : 1; }
            catch (NumberFormatException e) { sender.sendMessage("§7/arsenal give <player> <item|pack|category> [amount]"); return true; }
            // An exact item id wins; otherwise the argument is tried as a pack or category and
            // every matching def is given.
            Def one = defs.get(args[2]);
            if (one != null) give(target, one, amount);
            else {
                List<Def> all = list(args[2]);
                if (all.isEmpty()) { sender.sendMessage("§cUnknown arsenal item " + args[2]); return true; }
                all.forEach(d -> give(target, d, amount));
            }
            // The confirmation line starts with a fixed FORGE_OK marker followed by the requested
            // name.
            sender.sendMessage("FORGE_OK arsenal " + args[2]);
            return true;
        }
        if (args.length > 0 && args[0].equalsIgnoreCase("list")) {
            sender.sendMessage("§6Arsenal §7(" + defs.size() + "): §f" + String.join(", ", defs.keySet()));
            return true;
        }
        // Any other argument opens a panel for players: a known category browses it, anything else
        // shows home; other senders get no reply.
        if (sender instanceof Player p) {
            if (args.length > 0 && CATEGORY.containsKey(args[0])) browse(p, args[0]);
            else home(p);
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command cmd, String alias, String[] args) {
        // First argument offers categories, list, and give for admins, filtered by lowercase
        // prefix.
        if (args.length == 1) {
            List<String> s = new ArrayList<>(CATEGORY.keySet());
            s.add("list");
            if (sender.hasPermission("forgehud.admin")) s.add("give");
            return s.stream().filter(x -> x.startsWith(args[0].toLowerCase(Locale.ROOT))).toList();
        }
        // Third argument of give offers every item id plus category names.
        if (args.length == 3 && args[0].equalsIgnoreCase("give")) {
            List<String> s = new ArrayList<>(defs.keySet());
            s.addAll(CATEGORY.keySet());
            return s.stream().filter(x -> x.startsWith(args[2].toLowerCase(Locale.ROOT))).toList();
        }
        // Returning null for give's second argument lets Bukkit fall back to online player names;
        // all other positions get no suggestions.
        return args.length == 2 && args[0].equalsIgnoreCase("give") ? null : List.of();
    }
}
