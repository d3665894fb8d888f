/*
 * Tracks each player's per-class talent ranks, level and XP in the player's persistent data
 * container, with every key suffixed by the class id so each class keeps its own progression.
 * load() parses the stored data into the Hero, and apply() then pushes the resulting effects into
 * live state: the active augments, the resource multiplier and a max-health modifier. Talent nodes
 * come from talents.yml, and reload() builds them into one cached catalog per class. The Tree menu
 * lets a player browse eight pages of nodes. Each click is checked by TalentRules.blocked, then
 * the rank is saved and applied, and the page is redrawn.
 */
package local.forgehud;

import io.papermc.paper.datacomponent.DataComponentTypes;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import local.forgehud.api.ForgeClass;
import local.forgehud.api.Hero;
import local.forgehud.api.SkillDef;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.ShadowColor;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/** Per-class talent system: spent-point progression, persistent stats and the Ascension tree. */
final class Talents {
    final ForgeCore core;
    /**
     * One key is shared by every class, so only one vitality health modifier can exist on a player
     * at any time.
     */
    final NamespacedKey vitKey;

    /**
     * reload() runs here, so a bad or unreadable talents.yml on first construction ends in an
     * IllegalStateException rather than an empty model.
     */
    Talents(ForgeCore core) { this.core = core; vitKey = new NamespacedKey(core, "talent_vitality"); reload(); }

    /**
     * For example, kind "level" gives a key of "level_" followed by the class id.
     */
    NamespacedKey key(String kind, ForgeClass cls) { return new NamespacedKey(core, kind + "_" + cls.id()); }

    /**
     * The stored format is comma-separated "id:rank" pairs. A part without exactly one colon, or
     * with a non-integer rank, is skipped silently, so "a:2,b" loads only a=2.
     */
    void load(Hero h) {
        PersistentDataContainer pdc = h.player.getPersistentDataContainer();
        // The map is cleared first so ranks from a previously loaded class never carry over.
        h.talents.clear();
        String raw = pdc.get(key("talents", h.cls), PersistentDataType.STRING);
        if (raw != null && !raw.isEmpty()) for (String part : raw.split(",")) {
            String[] kv = part.split(":");
            if (kv.length == 2) try { h.talents.put(kv[0], Integer.parseInt(kv[1])); } catch (NumberFormatException ignored) {}
        }
        // A stored level below 1 is raised to 1.
        h.level = Math.max(1, pdc.getOrDefault(key("level", h.cls), PersistentDataType.INTEGER, 1));
        h.xp = pdc.getOrDefault(key("xp", h.cls), PersistentDataType.INTEGER, 0);
        // Effects are recomputed from the fresh data, so apply() must follow the parse.
        apply(h);
    }

    /**
     * Only ranks above zero are written. An empty map stores an empty string, which load() reads
     * back as no talents.
     */
    void save(Hero h) {
        PersistentDataContainer pdc = h.player.getPersistentDataContainer();
        StringBuilder s = new StringBuilder();
        h.talents.forEach((id, rank) -> { if (rank > 0) { if (s.length() > 0) s.append(','); s.append(id).append(':').append(rank); } });
        pdc.set(key("talents", h.cls), PersistentDataType.STRING, s.toString());
        pdc.set(key("level", h.cls), PersistentDataType.INTEGER, h.level);
        pdc.set(key("xp", h.cls), PersistentDataType.INTEGER, h.xp);
    }

    int spent(Hero h) { return TalentRules.spent(h.talents, nodes(h)); }
    /**
     * The sum is built in a long so a large level times points-per-level cannot overflow. With
     * defaults, no bonus and level 5: 3 + 4*2 = 11, minus points spent, clamped to between 0 and
     * Integer.MAX_VALUE. A negative bonus counts as 0.
     */
    int points(Hero h) {
        long total = Math.max(0L, h.player.getPersistentDataContainer().getOrDefault(
                key("bonus_points", h.cls), PersistentDataType.INTEGER, 0))
                + Math.max(0, core.getConfig().getInt("progression.start-points", 3))
                + (long)(h.level - 1) * perLevel();
        return (int)Math.max(0L, Math.min(Integer.MAX_VALUE, total - spent(h)));
    }
    int maxLevel() { return Math.max(1, core.getConfig().getInt("progression.max-level", 60)); }
    int perLevel() { return Math.max(0, core.getConfig().getInt("progression.points-per-level", 2)); }
    /**
     * XP for the next level is base + level² × quadratic, clamped to 1..100,000,000. With the
     * defaults at level 10 that is 60 + 100*14 = 1460.
     */
    int need(int level) { return (int)Math.max(1, Math.min(100_000_000L, core.getConfig().getInt("progression.xp-base", 60)
            + (double)level * level * Math.max(0.0, core.getConfig().getDouble("progression.xp-quadratic", 14.0)))); }

    /** Applies all passive and resource talent effects to the live state. */
    void apply(Hero h) {
        // Augments are rebuilt from scratch each time. A node "aug.X" with rank > 0 activates "X".
        h.activeAugments.clear();
        Map<String, TalentRules.Node> nodes = nodes(h);
        for (String id : nodes.keySet()) if (id.startsWith("aug.") && h.talents.getOrDefault(id, 0) > 0)
            h.activeAugments.add(id.substring(4));
        h.resourceMult = resourceMult(h);
        // The resource is clamped to h.max() only after resourceMult is updated, so a smaller
        // multiplier cannot leave it above the cap.
        h.resource = Math.min(h.resource, h.max());
        var attr = h.player.getAttribute(Attribute.MAX_HEALTH);
        // Without a max-health attribute, the augment and resource changes above still stand and
        // only the health part is skipped.
        if (attr == null) return;
        // The old modifier is removed before the new one is added so repeated apply() calls never
        // stack. A modifier is added only for a positive health effect.
        attr.removeModifier(vitKey);
        double vit = effect(h, "health", null);
        if (vit > 0) attr.addModifier(new AttributeModifier(vitKey, vit, AttributeModifier.Operation.ADD_NUMBER));
        // Current health is lowered when the new maximum falls below it.
        if (h.player.getHealth() > attr.getValue()) h.player.setHealth(attr.getValue());
    }

    /**
     * Only the health modifier is removed. The stored talents, level and XP are untouched.
     */
    void clear(Player p) { var attr = p.getAttribute(Attribute.MAX_HEALTH); if (attr != null) attr.removeModifier(vitKey); }

    /** Adds class XP and announces level-ups with spectacular feedback. */
    void addXp(Hero h, int amount) {
        // Nothing happens at max level or for a non-positive amount.
        if (h.level >= maxLevel() || amount <= 0) return;
        // The addition saturates at Integer.MAX_VALUE instead of wrapping.
        h.xp = (int)Math.min(Integer.MAX_VALUE, (long)h.xp + amount);
        boolean leveled = false;
        // Several levels can be gained in one call. With defaults, level 1 with 0 XP plus 200 XP
        // works out as: need(1)=74 leaves 126 at level 2, need(2)=116 leaves 10 at level 3, and
        // need(3)=186 stops the loop.
        while (h.level < maxLevel() && h.xp >= need(h.level)) {
            h.xp -= need(h.level); h.level++; leveled = true;
        }
        // XP is zeroed at the cap so the bar never shows leftover progress.
        if (h.level >= maxLevel()) h.xp = 0;
        save(h);
        // Feedback plays once per call, however many levels were gained.
        if (leveled) levelUp(h);
    }

    /**
     * Effects play at the player's position. The title shows the final level, and the subtitle
     * always shows one level's worth of points.
     */
    void levelUp(Hero h) {
        Player p = h.player; Location at = p.getLocation(); Color accent = h.cls.accent();
        core.fx.pillar(at, 9, new Fx.Palette(Material.WHITE_CONCRETE, null, null, accent), .9, 8);
        core.fx.shockwave(at, 5, new Fx.Palette(Material.WHITE_CONCRETE, null, null, accent), 6);
        core.fx.sprite("rune_a").at(at.clone().add(0,.06,0)).color(accent).flat().size(.5f,7f,7.5f).spin(0,120).time(6,14,8).play();
        core.fx.impact(at.clone().add(0,1.2,0), Color.WHITE, 2.2f);
        Fx.sound(at, Sound.UI_TOAST_CHALLENGE_COMPLETE, .8f, 1.2f);
        Fx.sound(at, Sound.BLOCK_BEACON_POWER_SELECT, 1f, 1.6f);
        p.showTitle(Title.title(Component.text(h.cls.color() + "§lLEVEL " + h.level),
                Component.text("§7+" + perLevel() + " talent points §8- §f/talents"),
                Title.Times.times(Duration.ofMillis(200), Duration.ofMillis(1600), Duration.ofMillis(500))));
    }

    // --- Query API -------------------------------------------------------------
    int stat(Hero h, String effect) { return h.talents.getOrDefault(effect, 0); }
    /**
     * A skill's rank is stored under "rank." plus the skill id. A null skill counts as rank 0.
     */
    int rank(Hero h, SkillDef skill) { return skill == null ? 0 : h.talents.getOrDefault("rank." + skill.id(), 0); }
    double power(Hero h, SkillDef s) { return 1 + effect(h, "power", s); }
    /**
     * The multiplier is floored at 0.10. A 0.3 cooldown effect gives 0.7, and 0.95 gives 0.10.
     */
    double cooldownMult(Hero h, SkillDef s) { return Math.max(.10, 1 - effect(h, "cooldown", s)); }
    double costMult(Hero h, SkillDef s) { return Math.max(.10, 1 - effect(h, "cost", s)); }
    double resourceMult(Hero h) { return 1 + effect(h, "resource", null); }
    double damageTakenMult(Hero h) { return Math.max(.10, 1 - effect(h, "resistance", null)); }
    /**
     * The crit chance is capped at 0.75. Skill-scoped crit counts only while core.fx.context is a
     * SkillCtx, whose skill is passed as the scope.
     */
    double critChance(Hero h) { return Math.min(.75, effect(h, "crit", core.fx.context instanceof ForgeCore.SkillCtx sc ? sc.skill() : null)); }

    /** YAML-defined talent model. Foundations apply to every class; each further page
     *  holds the branches of one class skill. */
    final Map<String, Map<String, TalentRules.Node>> catalogs = new HashMap<>();
    YamlConfiguration rules;

    /**
     * If the file is missing, the bundled default is copied out before loading.
     */
    void reload() {
        File f = new File(core.getDataFolder(), "talents.yml");
        if (!f.exists()) core.saveResource("talents.yml", false);
        try {
            var next = new YamlConfiguration();
            next.load(f);
            if (!next.isList("foundations") || !next.isList("branches"))
                throw new IllegalArgumentException("foundations and branches must be lists");
            // Every class is built against the new rules as a trial run. On any failure the
            // previous rules are restored, the error is rethrown and it is logged below, so a bad
            // file never replaces working rules.
            YamlConfiguration previous = rules;
            rules = next;
            try { for (ForgeClass cls : core.classes.values()) build(cls); }
            catch (RuntimeException failed) { rules = previous; throw failed; }
            // The trial maps are discarded. The cache is cleared so nodes() rebuilds from the
            // accepted rules, and every online hero is re-applied.
            catalogs.clear();
            for (Hero h : core.heroes.values()) apply(h);
        } catch (Exception e) {
            core.getLogger().warning("Talent reload rejected; retaining previous rules: " + e.getMessage());
            // On first load there are no previous rules to keep, so the failure becomes fatal.
            if (rules == null) throw new IllegalStateException(e);
        }
    }

    Map<String, TalentRules.Node> nodes(Hero h) {
        return catalogs.computeIfAbsent(h.cls.id(), ignored -> build(h.cls));
    }

    /**
     * Foundations become page 0 with no skill. The branches list is a template repeated for each
     * skill: pages 1–6 for skill slots 1–6, and page 7 for slot -1. Empty slots are skipped.
     * Insertion order is kept, the map is validated and then made read-only.
     */
    Map<String, TalentRules.Node> build(ForgeClass cls) {
        Map<String, TalentRules.Node> result = new LinkedHashMap<>();
        for (Map<?, ?> raw : rules.getMapList("foundations")) readNode(result, raw, null, 0, cls);
        for (int page = 0; page < 7; page++) {
            SkillDef skill = page == 6 ? cls.bySlot(-1) : cls.bySlot(page + 1);
            if (skill == null) continue;
            for (Map<?, ?> raw : rules.getMapList("branches")) readNode(result, raw, skill, page + 1, cls);
        }
        TalentRules.validate(result);
        return Collections.unmodifiableMap(result);
    }

    /**
     * A missing key uses the fallback, and non-string values are stringified. {skill}, {name} and
     * {icon} are replaced from the skill, or with empty text when there is none.
     */
    String field(Map<?, ?> raw, String key, String fallback, SkillDef skill) {
        Object value = raw.get(key);
        return String.valueOf(value == null ? fallback : value)
                .replace("{skill}", skill == null ? "" : skill.id())
                .replace("{name}", skill == null ? "" : skill.name())
                .replace("{icon}", skill == null ? "" : skill.icon());
    }

    /**
     * Non-numeric or missing values use the fallback. Decimals are truncated by intValue().
     */
    int number(Map<?, ?> raw, String key, int fallback) {
        return raw.get(key) instanceof Number n ? n.intValue() : fallback;
    }

    /**
     * A non-numeric requires or effects value throws ClassCastException here. That exception
     * rejects the whole reload.
     */
    void readNode(Map<String, TalentRules.Node> out, Map<?, ?> raw, SkillDef skill, int page, ForgeClass cls) {
        String id = field(raw, "id", "", skill);
        if (!id.matches("[a-z0-9_.-]+")) throw new IllegalArgumentException("Invalid node id: " + id);
        Map<String, Integer> requires = new LinkedHashMap<>();
        if (raw.get("requires") instanceof Map<?, ?> map) map.forEach((k, v) -> requires.put(
                k.toString().replace("{skill}", skill == null ? "" : skill.id()), ((Number)v).intValue()));
        Map<String, Double> effects = new HashMap<>();
        if (raw.get("effects") instanceof Map<?, ?> map) map.forEach((k, v) -> effects.put(k.toString(), ((Number)v).doubleValue()));
        String name = field(raw, "name", id, skill);
        String description = field(raw, "description", "", skill);
        // Augment nodes on skill pages take their name and description from the class. If the
        // class has no augment for that skill, the node is left out entirely.
        if (id.startsWith("aug.") && skill != null) {
            String[] augment = cls.augment(skill.id());
            if (augment == null) return;
            name = augment[0];
            description = augment[1];
        }
        // Unspecified fields default to: slot 13, max rank 1, cost 1, required level 1, required
        // spent 0.
        TalentRules.Node node = new TalentRules.Node(id, name, description,
                field(raw, "icon", "ui_points", skill), page, number(raw, "slot", 13),
                number(raw, "max-rank", 1), number(raw, "cost", 1), number(raw, "level", 1),
                number(raw, "spent", 0), Map.copyOf(requires), field(raw, "exclusive", "", skill),
                Map.copyOf(effects), field(raw, "scope", "", skill));
        // Branch template ids therefore need {skill}. Otherwise the second skill page would
        // produce a duplicate and reject the rules.
        if (out.putIfAbsent(id, node) != null) throw new IllegalArgumentException("Duplicate talent: " + id);
    }

    double effect(Hero h, String effect, SkillDef skill) {
        // "No skill" is passed as an empty scope string.
        return TalentRules.effect(h.talents, nodes(h), effect, skill == null ? "" : skill.id());
    }

    void open(Hero h) {
        Tree tree = new Tree(h);
        // The menu is created with the Tree as its holder. Its title draws a background glyph with
        // negative shifts in the HUD font, then shows the class name.
        tree.inv = Bukkit.createInventory(tree, 54, Component.text()
                .append(Component.text(core.hud.shift(-8) + core.hud.glyphs.get("tree_expanded").ch() + core.hud.shift(-168)).font(Hud.FONT).color(TextColor.color(0xFFFFFF)).shadowColor(ShadowColor.none()))
                .append(Component.text(h.cls.displayName() + " Ascension").color(TextColor.color(0xF3D9A4)).decorate(TextDecoration.BOLD)).build());
        tree.render();
        h.player.openInventory(tree.inv);
        h.player.playSound(h.player.getLocation(), Sound.ITEM_BOOK_PAGE_TURN, 1f, .8f);
    }

    /**
     * page runs from 0 to 7. resetArmed holds the time of the first refund click, or 0 when the
     * refund is not armed.
     */
    final class Tree extends ForgeCore.Menu {
        final Hero h;
        int page;
        long resetArmed;

        Tree(Hero h) { this.h = h; }

        @Override void click(Player p, int slot) {
            // A menu whose hero no longer matches the clicking player's current hero is closed
            // instead of acted on.
            if (core.hero(p) != h) { p.closeInventory(); return; }
            if (slot == 0) { p.closeInventory(); return; }
            // Slots 45–52 in the bottom row switch to pages 0–7.
            if (slot >= 45 && slot <= 52) { page = slot - 45; render(); p.playSound(p.getLocation(), Sound.ITEM_BOOK_PAGE_TURN, .7f, 1f); return; }
            if (slot == 8) {
                if (!core.getConfig().getBoolean("progression.allow-refund", true)) { buzz(p, "§cRefunds are disabled."); return; }
                // A refund needs two clicks within 3000 ms. The first click only arms it and
                // redraws the button label.
                if (resetArmed == 0 || System.currentTimeMillis() - resetArmed > 3000) {
                    resetArmed = System.currentTimeMillis(); buzz(p, "§eClick again within 3 seconds to refund."); render(); return;
                }
                // Every rank is dropped, but level and XP are kept, so points() returns everything
                // that was spent.
                h.talents.clear(); save(h); apply(h); resetArmed = 0; render(); return;
            }
            for (TalentRules.Node node : nodes(h).values()) {
                if (node.page() != page || node.slot() != slot) continue;
                // blocked() returns a rejection reason, or null when one more rank may be bought
                // with the current level and points.
                String rejection = TalentRules.blocked(node, h.talents, nodes(h), h.level, points(h));
                if (rejection != null) { buzz(p, "§c" + rejection); return; }
                h.talents.merge(node.id(), 1, Integer::sum);
                save(h); apply(h); p.playSound(p.getLocation(), Sound.BLOCK_AMETHYST_BLOCK_CHIME, 1f, 1.2f);
                render();
                return;
            }
        }

        void buzz(Player p, String msg) { p.sendMessage(msg); core.toast(h, msg, 40); }

        /**
         * The page number is offset by one compared with build(). Argument 0–5 means skill slot
         * 1–6, and 6 means slot -1, which is why render passes page - 1.
         */
        SkillDef skillAt(int page) { return page == 6 ? h.cls.bySlot(-1) : h.cls.bySlot(page + 1); }

        void render() {
            inv.clear();
            for (TalentRules.Node node : nodes(h).values()) {
                if (node.page() != page) continue;
                int rank = h.talents.getOrDefault(node.id(), 0);
                String reason = TalentRules.blocked(node, h.talents, nodes(h), h.level, points(h));
                List<String> lore = new ArrayList<>();
                for (String l : wrap(node.description())) lore.add("§7" + l);
                lore.add(""); lore.add("§6Rank " + rank + "/" + node.max() + " §8| §f" + node.cost() + " point(s) per rank");
                // Health values are shown raw. Other effects are scaled to percent, so a 0.05 cost
                // effect reads "5.0% cost".
                for (Map.Entry<String, Double> e : node.effects().entrySet()) lore.add("§7Per rank: §f" +
                        String.format(Locale.ROOT, "%.1f", e.getValue() * (e.getKey().equals("health") ? 1 : 100)) +
                        (e.getKey().equals("health") ? "" : "%") + " " + e.getKey());
                if (!node.skill().isBlank()) lore.add("§8Applies to this skill only");
                if (!node.exclusive().isBlank()) lore.add("§dChoose one: " + node.exclusive());
                for (Map.Entry<String, Integer> req : node.requires().entrySet())
                    lore.add("§8Linked: " + nodes(h).get(req.getKey()).name() + " " + req.getValue());
                // A blocked node at max rank reads Mastered. Otherwise it shows the blocking
                // reason.
                lore.add(reason == null ? "§eClick to invest" : rank >= node.max() ? "§aMastered" : "§c" + reason);
                // The stack size shows the current rank, at least 1, and a mastered node glints.
                inv.setItem(node.slot(), icon(node.icon(), (rank > 0 ? "§6" : "§7") + "§l" + node.name(), lore, rank >= node.max(), Math.max(1, rank)));
            }
            SkillDef currentSkill = null;
            inv.setItem(0, icon("ui_close", "§7Close", List.of(), false, 1));
            inv.setItem(4, icon("class_" + h.cls.id(), h.cls.color() + "§l" + h.cls.displayName() + " | " + (page == 0 ? "Foundations" : (currentSkill = skillAt(page - 1)) == null ? "Branch" : currentSkill.name()),
                    List.of("§e" + points(h) + " points available §8| §7" + spent(h) + " invested",
                            "§7Level " + h.level + "/" + maxLevel() + " | " + h.xp + "/" + need(h.level) + " XP",
                            "§7" + nodes(h).size() + " nodes across eight pages", "§8Select a constellation along the bottom."), true, 1));
            // The label reads "Confirm" only while an armed refund is still inside its 3-second
            // window.
            inv.setItem(8, icon("ui_reset", resetArmed > 0 && System.currentTimeMillis() - resetArmed < 3000 ? "§cConfirm refund" : "§cRefund all", List.of("§7Click twice to return every point."), false, 1));
            for (int i = 0; i < 8; i++) {
                // Dock 0 is Foundations. Docks 1–7 map to skillAt(0..6), and a missing skill shows
                // an empty socket.
                SkillDef dock = i == 0 ? null : skillAt(i - 1);
                inv.setItem(45 + i, icon(i == 0 ? "ui_points" : dock == null ? "ui_socket" : "skill/" + dock.icon(),
                        (i == page ? "§e▶ " : "§7") + (i == 0 ? "Foundations" : dock == null ? "Empty" : dock.name()),
                        List.of("§8Constellation " + (i + 1) + " / 8"), i == page, 1));
            }
        }
    }

    // --- Small rendering helpers ------------------------------------------------
    static int idx(int[] arr, int value) { for (int i = 0; i < arr.length; i++) if (arr[i] == value) return i; return -1; }
    static String bar(double ratio, int width) {
        // The ratio is clamped to 0..1 first. A ratio of 0.5 at width 10 gives 5 green and 5 grey
        // bars.
        int filled = (int)Math.round(Math.max(0, Math.min(1, ratio)) * width);
        return "§a" + "|".repeat(filled) + "§8" + "|".repeat(width - filled);
    }
    static List<String> wrap(String text) {
        List<String> out = new ArrayList<>(); StringBuilder line = new StringBuilder();
        for (String word : text.split(" ")) {
            // A line is flushed before a word that would push it past 34 characters. A single
            // longer word still stays whole on its own line.
            if (line.length() + word.length() > 34) { out.add(line.toString()); line.setLength(0); }
            if (line.length() > 0) line.append(' '); line.append(word);
        }
        if (line.length() > 0) out.add(line.toString());
        return out;
    }

    /**
     * The amount is clamped to 1..64. A null glint override leaves the item's default glint. All
     * item flags are set to hide extra tooltip lines.
     */
    ItemStack icon(String model, String name, List<String> lore, boolean accented, int amount) {
        ItemStack it = ItemStack.of(Material.PAPER, Math.max(1, Math.min(64, amount)));
        ItemMeta m = it.getItemMeta();
        m.setDisplayName(name); m.setLore(lore); m.setEnchantmentGlintOverride(accented ? Boolean.TRUE : null);
        m.addItemFlags(ItemFlag.values()); m.setMaxStackSize(64); it.setItemMeta(m);
        it.setData(DataComponentTypes.ITEM_MODEL, Key.key("forgehud", model));
        it.setData(DataComponentTypes.TOOLTIP_STYLE, Key.key("forgehud", "talent"));
        return it;
    }
}
