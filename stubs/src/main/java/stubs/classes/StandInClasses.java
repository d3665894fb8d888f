/* Stand-in for a class plugin (outside code that can't be had): registers two playable classes,
 * nightblade and warbringer, through ForgeCore.register. Their casts act through ForgeCore's own API
 * and return false when nothing is in reach; melee on a boss hitbox (specialMelee) strikes through
 * ForgeCore.hit; warbringer's Call to Arms summons a minion (ForgeCore.claim and ForgeCore.rig).
 * Started with --with classes. */
package stubs.classes;

import java.util.List;
import local.forgehud.ForgeCore;
import local.forgehud.api.ForgeClass;
import local.forgehud.api.Hero;
import local.forgehud.api.ResourceSpec;
import local.forgehud.api.SkillDef;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Zombie;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

public class StandInClasses extends JavaPlugin {
    final List<ForgeClass> classes = List.of(new Nightblade(), new Warbringer());

    @Override public void onEnable() { classes.forEach(ForgeCore.get()::register); }
    @Override public void onDisable() { if (ForgeCore.get() != null) classes.forEach(ForgeCore.get()::unregister); }

    static SkillDef def(String id, String name, Material icon, int slot, int cost, int cooldown, String color, String lore) {
        return new SkillDef(id, name, id, icon, slot, cost, cooldown, color, List.of(lore));
    }
    static ItemStack kit(Material type, String name) {
        ItemStack item = new ItemStack(type);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(name);
        item.setItemMeta(meta);
        return item;
    }
    /** Hits every entity given; false when there are none. */
    static boolean hitAll(Hero hero, List<Entity> targets, double base) {
        for (Entity e : targets) ForgeCore.get().hit(hero, e, base, false);
        return !targets.isEmpty();
    }

    /** Energy that regenerates; pips from backstabs feed Death Mark; double jump. */
    static final class Nightblade extends ForgeClass {
        final List<SkillDef> skills = List.of(
                def("shadowstep", "Shadowstep", Material.ENDER_EYE, 0, 20, 100, "§5", "Strike the target you aim at."),
                def("backstab", "Backstab", Material.IRON_SWORD, 1, 25, 60, "§5", "Cut those in front of you; gains a pip."),
                def("fan_of_knives", "Fan of Knives", Material.ARROW, 2, 30, 120, "§5", "Hit everyone within 5 blocks."),
                def("smoke_bomb", "Smoke Bomb", Material.WHITE_STAINED_GLASS, 3, 30, 200, "§5", "Freeze those within 4 blocks."),
                def("venom_blade", "Venom Blade", Material.LIME_DYE, 4, 20, 160, "§5", "Poison the target you aim at."),
                def("evasion", "Evasion", Material.FEATHER, 5, 15, 300, "§5", "Mend your wounds."),
                def("death_mark", "Death Mark", Material.NETHERITE_SWORD, 6, 50, 600, "§5", "Spend your pips on one great strike."),
                def("vanish", "Vanish", Material.GLASS, -1, 10, 400, "§5", "Slip from sight."));
        @Override public String id() { return "nightblade"; }
        @Override public String displayName() { return "Nightblade"; }
        @Override public String color() { return "§5"; }
        @Override public String tagline() { return "Strike from the shadows."; }
        @Override public Material menuIcon() { return Material.NETHERITE_SWORD; }
        @Override public Color armorColor() { return Color.PURPLE; }
        @Override public ResourceSpec resource() { return new ResourceSpec("Energy", "⚡", Color.YELLOW, 100, 10, 0, true, 0); }
        @Override public List<SkillDef> skills() { return skills; }
        @Override public List<String> passives() { return List.of("Backstabs from behind deal more."); }
        @Override public ItemStack weapon(Hero hero) { return kit(Material.NETHERITE_SWORD, "§5Nightblade's Edge"); }
        @Override public boolean doubleJump() { return true; }
        /** Melee on a boss hitbox (which takes no vanilla damage) strikes through ForgeCore.hit. */
        @Override public void specialMelee(Hero hero, Entity target) { ForgeCore.get().hit(hero, target, 4, false); }
        @Override public String[] augment(String name) { return name.equals("backstab") ? new String[]{"Serrated Backstab", "Backstab also poisons."} : null; }
        @Override public boolean cast(Hero hero, SkillDef skill) {
            ForgeCore core = ForgeCore.get();
            switch (skill.id()) {
                case "shadowstep", "death_mark" -> {
                    Entity target = core.aimed(hero, 12);
                    if (target == null) return false;
                    core.hit(hero, target, skill.ultimate() ? 20 + 5 * hero.pips : 6, skill.ultimate());
                    if (skill.ultimate()) hero.addPips(-hero.pips);
                    return true;
                }
                case "backstab" -> {
                    List<Entity> cone = core.cone(hero, 3, 90);
                    if (!hitAll(hero, cone, 8)) return false;
                    if (hero.aug("backstab")) cone.forEach(e -> core.dot(e, hero, 1, 60, Color.GREEN, "☠"));
                    hero.addPips(1);
                    return true;
                }
                case "fan_of_knives" -> { return hitAll(hero, core.targets(hero.player.getLocation(), 5, hero), 4); }
                case "smoke_bomb" -> {
                    List<Entity> near = core.targets(hero.player.getLocation(), 4, hero);
                    near.forEach(e -> core.freeze(e, 40));
                    return !near.isEmpty();
                }
                case "venom_blade" -> {
                    Entity target = core.aimed(hero, 6);
                    if (target == null) return false;
                    core.dot(target, hero, 2, 100, Color.GREEN, "☠");
                    return true;
                }
                case "evasion" -> { core.heal(hero, hero.player, 6); core.toast(hero, "§5Evading", 40); return true; }
                default -> { core.toast(hero, "§5Vanished", 40); return true; }
            }
        }
    }

    /** Rage that is gained on hits and decays out of combat. */
    static final class Warbringer extends ForgeClass {
        final List<SkillDef> skills = List.of(
                def("cleave", "Cleave", Material.NETHERITE_AXE, 0, 10, 60, "§c", "Cleave those in front of you."),
                def("charge", "Charge", Material.LEATHER_BOOTS, 1, 10, 160, "§c", "Knock back the target you aim at."),
                def("war_cry", "War Cry", Material.BELL, 2, 20, 300, "§c", "Steel yourself and your party."),
                def("ground_slam", "Ground Slam", Material.COBBLED_DEEPSLATE, 3, 25, 200, "§c", "Hit and throw back those within 5 blocks."),
                def("shield_wall", "Shield Wall", Material.SHIELD, 4, 15, 400, "§c", "Mend behind your shield."),
                def("call_to_arms", "Call to Arms", Material.IRON_SWORD, 5, 30, 160, "§c", "Summon a warrior to fight beside you."),
                def("avatar", "Avatar", Material.TOTEM_OF_UNDYING, 6, 50, 600, "§c", "A great blow to all within 6 blocks."),
                def("leap", "Leap", Material.FEATHER, -1, 5, 100, "§c", "Leap forward."));
        @Override public String id() { return "warbringer"; }
        @Override public String displayName() { return "Warbringer"; }
        @Override public String color() { return "§c"; }
        @Override public String tagline() { return "Break their line."; }
        @Override public Material menuIcon() { return Material.NETHERITE_AXE; }
        @Override public Color armorColor() { return Color.RED; }
        @Override public ResourceSpec resource() { return new ResourceSpec("Rage", "♦", Color.RED, 100, 0, 5, false, 10); }
        @Override public List<SkillDef> skills() { return skills; }
        @Override public List<String> passives() { return List.of("Rage builds with every hit."); }
        @Override public ItemStack weapon(Hero hero) { return kit(Material.NETHERITE_AXE, "§cWarbringer's Axe"); }
        @Override public void melee(Hero hero, EntityDamageByEntityEvent e) { hero.gain(resource().gainOnHit()); }
        @Override public void specialMelee(Hero hero, Entity target) { ForgeCore.get().hit(hero, target, 5, false); }
        @Override public boolean cast(Hero hero, SkillDef skill) {
            ForgeCore core = ForgeCore.get();
            switch (skill.id()) {
                case "cleave" -> { return hitAll(hero, core.cone(hero, 4, 120), 7); }
                case "charge" -> {
                    Entity target = core.aimed(hero, 10);
                    if (target == null) return false;
                    core.hit(hero, target, 5, false);
                    core.push(target, hero.player.getLocation(), 1.2, 0.4);
                    return true;
                }
                case "war_cry" -> {
                    for (LivingEntity l : core.allies(hero.player.getLocation(), 8, hero)) core.heal(hero, l, 4);
                    core.toast(hero, "§cWar Cry", 40);
                    return true;
                }
                case "ground_slam" -> {
                    List<Entity> near = core.targets(hero.player.getLocation(), 5, hero);
                    near.forEach(e -> core.push(e, hero.player.getLocation(), 0.8, 0.5));
                    return hitAll(hero, near, 6);
                }
                case "shield_wall" -> { core.heal(hero, hero.player, 8); core.toast(hero, "§cShield Wall", 40); return true; }
                case "call_to_arms" -> {
                    Location at = hero.player.getLocation();
                    core.rig(at.getWorld().spawn(at.add(at.getDirection().setY(0).multiply(2)), Zombie.class, z -> core.claim(z, hero)), "training_dummy", 1f);
                    return true;
                }
                case "avatar" -> { return hitAll(hero, core.targets(hero.player.getLocation(), 6, hero), 15); }
                default -> { core.push(hero.player, hero.player.getLocation().subtract(hero.player.getLocation().getDirection()), 1.0, 0.6); core.toast(hero, "§cLeap", 30); return true; }
            }
        }
    }
}
