/*
 * Loads equipment sets from the bundled file plus any pack files, checks them, and turns them into
 * tagged armor, weapon and offhand items for loot drops, admin grants and chest menus. A hero's
 * equipped tagged pieces are counted per set, the counts unlock the 2/4/6 piece bonuses, and
 * refresh turns the summed bonuses into health and speed attribute modifiers and a resource
 * multiplier. The catalog in sets and config is replaced only after a reload fully validates, so
 * every other method reads one consistent snapshot. The constructor's first reload must succeed or
 * the class cannot be built.
 */
package local.forgehud;

import com.google.common.collect.HashMultimap;

import io.papermc.paper.datacomponent.DataComponentTypes;
import io.papermc.paper.datacomponent.item.Equippable;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;

import local.forgehud.api.Hero;

import net.kyori.adventure.key.Key;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

final class Armory implements TabExecutor {
    /**
     * Piece order matters: index 0-3 are armor slots, 4 is main hand and 5 is off hand, and
     * counts, item and drop all rely on this order.
     */
    static final List<String> PARTS=List.of("helmet","chestplate","leggings","boots","weapon","offhand");
    static final Set<String> EFFECTS=Set.of("health","power","crit","resistance","cooldown","cost","resource","healing","speed");
    final ForgeCore core;
    final NamespacedKey setKey,partKey;
    /**
     * bonuses maps a piece threshold (2, 4 or 6) to effect amounts; stats holds the raw item stats
     * checked in reload.
     */
    record SetDef(String id,String cls,String name,String lore,int level,int tier,String rarity,int color,String weapon,String offhand,Map<String,Double>stats,Map<Integer,Map<String,Double>>bonuses){}
    /**
     * Empty until the first reload succeeds; afterwards it is always an unmodifiable map that is
     * swapped as a whole, never edited in place.
     */
    Map<String,SetDef>sets=Map.of();
    YamlConfiguration config;
    final ArmoryEffects visuals;

    /**
     * reload runs before visuals is set, so anything reload calls must not touch visuals.
     */
    Armory(ForgeCore core){this.core=core;setKey=core.key("set_id");partKey=core.key("set_piece");reload();visuals=new ArmoryEffects(core);}
    void reload(){
        var f=new File(core.getDataFolder(),"equipment.yml");if(!f.exists())core.saveResource("equipment.yml",false);
        // Any exception from here on leaves sets and config as they were; only a failure with no
        // earlier catalog is rethrown, which aborts construction.
        try{
            YamlConfiguration cfg=new YamlConfiguration();cfg.load(f);
            ConfigurationSection root=cfg.getConfigurationSection("sets");if(root==null)root=cfg.createSection("sets");
            var dir=new File(core.getDataFolder(),"equipment-packs");if(!dir.exists())dir.mkdirs();
            var packs=dir.listFiles((d,n)->n.endsWith(".yml"));
            // Packs are merged in file-name order into the base sets section; an ID already in the
            // base file or in an earlier pack, or a pack with no sets section, rejects the whole
            // reload.
            if(packs!=null){Arrays.sort(packs,Comparator.comparing(File::getName));for(var p:packs){var pc=new YamlConfiguration();pc.load(p);var section=pc.getConfigurationSection("sets");if(section==null)throw new IllegalArgumentException("Missing sets in "+p.getName());for(String id:section.getKeys(false)){if(root.contains(id))throw new IllegalArgumentException("Duplicate collection "+id);root.set(id,section.getConfigurationSection(id));}}}
            // Each set must have a lowercase id, one of four class ids, level 1-1000 and tier
            // 1-10; bonus values may not exceed 100 for health or 1 for other effects, and stats
            // may not exceed 100. Color is hex with an optional '#', so "#ff8800" becomes
            // 0xff8800.
            Map<String,SetDef>out=new LinkedHashMap<>();for(String id:root.getKeys(false)){var s=root.getConfigurationSection(id);if(!id.matches("[a-z0-9_]+")||s==null)throw new IllegalArgumentException("Invalid set id "+id);String cls=s.getString("class","");if(!Set.of("nightblade","warbringer","lightwarden","gravecaller").contains(cls))throw new IllegalArgumentException("Unknown class "+cls);int lvl=s.getInt("level"),tier=s.getInt("tier");if(lvl<1||lvl>1000||tier<1||tier>10)throw new IllegalArgumentException("Invalid level/tier "+id);Map<Integer,Map<String,Double>>bonuses=new LinkedHashMap<>();for(int n:List.of(2,4,6)){var m=values(s.getConfigurationSection("bonuses."+n));for(var e:m.entrySet())if(!EFFECTS.contains(e.getKey())||e.getValue()>(e.getKey().equals("health")?100:1))throw new IllegalArgumentException("Invalid bonus "+e);bonuses.put(n,m);}Map<String,Double>stats=values(s.getConfigurationSection("stats"));if(!Set.of("armor","toughness","weapon-damage","attack-speed","offhand-armor").containsAll(stats.keySet())||stats.values().stream().anyMatch(v->v>100))throw new IllegalArgumentException("Invalid stats "+id);out.put(id,new SetDef(id,cls,s.getString("name",id),s.getString("lore",""),lvl,tier,s.getString("rarity","RARE"),Integer.parseInt(s.getString("color","ffffff").replace("#",""),16),s.getString("weapon","Weapon"),s.getString("offhand","Offhand"),stats,Map.copyOf(bonuses)));}
            // The bundled asset list holds one set ID per line; a set without a listed ID is
            // rejected because its item model keys would have nothing behind them.
            String models;try(InputStream in=Objects.requireNonNull(core.getResource("armory-assets.txt"))){models=new String(in.readAllBytes(),StandardCharsets.UTF_8);}
            for(String id:out.keySet())if(!Arrays.asList(models.split("\\R")).contains(id))throw new IllegalArgumentException("No bundled models for "+id+". Keep existing set IDs when editing.");
            // Publishing happens only here, after every check passed, and online heroes are
            // refreshed so their bonuses match the new catalog at once.
            sets=Collections.unmodifiableMap(out);config=cfg;core.getLogger().info("Armory loaded "+sets.size()+" equipment sets.");for(var h:core.heroes.values())refresh(h);
        }catch(Exception e){core.getLogger().warning("Equipment reload rejected; keeping previous catalog: "+e.getMessage());if(config==null)throw new IllegalStateException(e);}
    }
    /**
     * Non-numbers, NaN, infinities and negatives are rejected; a missing section yields an empty
     * map, which is why absent bonus tiers read as no bonus.
     */
    Map<String,Double>values(ConfigurationSection s){Map<String,Double>out=new LinkedHashMap<>();if(s!=null)for(String k:s.getKeys(false)){if(!(s.get(k) instanceof Number))throw new IllegalArgumentException("Expected number "+k);double v=s.getDouble(k);if(!Double.isFinite(v)||v<0)throw new IllegalArgumentException("Invalid number "+k);out.put(k,v);}return Map.copyOf(out);}
    /**
     * Returns null for empty or untagged items, and sets.get(null) then simply finds nothing in
     * counts.
     */
    String id(ItemStack item){return item==null||!item.hasItemMeta()?null:item.getItemMeta().getPersistentDataContainer().get(setKey,PersistentDataType.STRING);}
    String part(ItemStack item){return item==null||!item.hasItemMeta()?null:item.getItemMeta().getPersistentDataContainer().get(partKey,PersistentDataType.STRING);}
    /**
     * A piece counts only if it sits in the slot its part tag names, its set matches the hero's
     * class and the hero's level is at least the set level; a helmet held in the main hand adds
     * nothing. When equipment is disabled the map is empty, so all bonuses vanish.
     */
    Map<String,Integer>counts(Hero h){Map<String,Integer>out=new LinkedHashMap<>();if(!config.getBoolean("enabled",true))return out;var inv=h.player.getInventory();ItemStack[]items={inv.getHelmet(),inv.getChestplate(),inv.getLeggings(),inv.getBoots(),inv.getItemInMainHand(),inv.getItemInOffHand()};for(int i=0;i<6;i++){String id=id(items[i]);var def=sets.get(id);if(def!=null&&def.cls().equals(h.cls.id())&&h.level>=def.level()&&PARTS.get(i).equals(part(items[i])))out.merge(id,1,Integer::sum);}return out;}
    /**
     * Tiers stack: with 4 pieces both the 2 and 4 tiers apply, so 0.1 power at each gives 0.2, and
     * amounts from different sets add together.
     */
    Map<String,Double>effects(Hero h){Map<String,Double>out=new HashMap<>();counts(h).forEach((id,n)->sets.get(id).bonuses().forEach((need,m)->{if(n>=need)m.forEach((e,v)->out.merge(e,v,Double::sum));}));return out;}
    /**
     * Caps match refresh: health at 100, speed at 0.3 and every other effect at 0.6, so callers
     * never see more than refresh applies.
     */
    double effect(Hero h,String e){return Math.min(e.equals("health")?100:e.equals("speed")?0.3:0.6,effects(h).getOrDefault(e,0.0));}
    /**
     * The resource multiplier is the talent multiplier times one plus the capped resource bonus,
     * for example 1.2 × 1.25 = 1.5; current resource is then clamped in case the maximum shrank.
     */
    void refresh(Hero h){var e=effects(h);apply(h.player,Attribute.MAX_HEALTH,"set_health",Math.min(100,e.getOrDefault("health",0.0)),AttributeModifier.Operation.ADD_NUMBER);apply(h.player,Attribute.MOVEMENT_SPEED,"set_speed",Math.min(.3,e.getOrDefault("speed",0.0)),AttributeModifier.Operation.ADD_SCALAR);h.resourceMult=core.talents.resourceMult(h)*(1+Math.min(.6,e.getOrDefault("resource",0.0)));h.resource=Math.min(h.resource,h.max());}
    /**
     * Skips near-identical amounts so repeated refreshes do not churn modifiers; a value of zero
     * or less just removes the old one. Current health is lowered when a smaller max health would
     * leave it above the cap.
     */
    void apply(Player p,Attribute a,String n,double v,AttributeModifier.Operation op){var i=p.getAttribute(a);if(i==null)return;var k=core.key(n);var old=i.getModifier(k);if(old!=null&&Math.abs(old.getAmount()-v)<1e-8)return;if(old!=null)i.removeModifier(k);if(v>0)i.addModifier(new AttributeModifier(k,v,op));if(a==Attribute.MAX_HEALTH&&p.getHealth()>i.getValue())p.setHealth(i.getValue());}
    /**
     * Passing zero removes both set modifiers through apply.
     */
    void clear(Player p){apply(p,Attribute.MAX_HEALTH,"set_health",0,AttributeModifier.Operation.ADD_NUMBER);apply(p,Attribute.MOVEMENT_SPEED,"set_speed",0,AttributeModifier.Operation.ADD_SCALAR);}
    /**
     * Entries are sorted by name; health prints as a whole number and others as percentages, so
     * {power 0.15, health 20} gives "+20 health, +15% power", and an empty tier gives "None".
     */
    String bonus(Map<String,Double>m){return m.entrySet().stream().sorted(Map.Entry.comparingByKey()).map(e->"+"+(e.getKey().equals("health")?String.format(Locale.ROOT,"%.0f",e.getValue()):Math.round(e.getValue()*100)+"%")+" "+e.getKey()).reduce((a,b)->a+", "+b).orElse("None");}

    /**
     * Default attribute modifiers are cleared first so only the set's own stats apply. Armor is
     * split 15/40/30/15 percent across the four pieces, so the default 16 gives 2.4, 6.4, 4.8 and
     * 2.4. Weapon damage and attack speed subtract the player's base values of 1 and 4 so the
     * totals match the configured numbers. The set and part tags written here are what id, part
     * and counts read back, and only armor gets an equippable asset.
     */
    ItemStack item(SetDef set,String part){int i=PARTS.indexOf(part);if(i<0)throw new IllegalArgumentException("Unknown piece");Material mat=i<4?Material.valueOf("NETHERITE_"+part.toUpperCase(Locale.ROOT)):i==4?(set.cls().equals("warbringer")||set.cls().equals("lightwarden")?Material.NETHERITE_AXE:set.cls().equals("gravecaller")?Material.NETHERITE_HOE:Material.NETHERITE_SWORD):(set.cls().equals("nightblade")?Material.IRON_SWORD:set.cls().equals("gravecaller")?Material.LANTERN:Material.SHIELD);ItemStack item=new ItemStack(mat);ItemMeta m=item.getItemMeta();String pieceName=i==4?set.weapon():i==5?set.offhand():switch(part){case"helmet"->set.cls().equals("nightblade")?"Cowl":set.cls().equals("gravecaller")?"Deathmask":"Helm";case"chestplate"->set.cls().equals("nightblade")?"Jerkin":set.cls().equals("gravecaller")?"Vestments":"Cuirass";case"leggings"->"Legguards";default->"Sabatons";};m.setDisplayName("§x"+hex(set.color())+"§l"+set.name()+" "+pieceName);List<String>lore=new ArrayList<>();lore.add("§8"+set.rarity()+" • TIER "+set.tier()+" • "+part.toUpperCase(Locale.ROOT));for(String l:Talents.wrap(set.lore()))lore.add("§7"+l);lore.add("");lore.add("§6"+set.name()+" §8[6 pieces]");lore.add("§7Bonuses: "+set.cls()+", class level "+set.level());for(int n:List.of(2,4,6))lore.add("§8("+n+") §b"+bonus(set.bonuses().get(n)));lore.add("§8Bonuses stack at 2 / 4 / 6 equipped pieces.");lore.add("§8Weapon: main hand • Offhand: off hand");m.setLore(lore);m.setAttributeModifiers(HashMultimap.create());EquipmentSlot slot=i<4?(new EquipmentSlot[]{EquipmentSlot.HEAD,EquipmentSlot.CHEST,EquipmentSlot.LEGS,EquipmentSlot.FEET})[i]:i==4?EquipmentSlot.HAND:EquipmentSlot.OFF_HAND;if(i<4){attr(m,"armor",Attribute.ARMOR,set.stats().getOrDefault("armor",16.0)*(new double[]{.15,.40,.30,.15})[i],slot);attr(m,"toughness",Attribute.ARMOR_TOUGHNESS,set.stats().getOrDefault("toughness",1.0),slot);}else if(i==4){attr(m,"damage",Attribute.ATTACK_DAMAGE,set.stats().getOrDefault("weapon-damage",6.0)-1,slot);attr(m,"speed",Attribute.ATTACK_SPEED,set.stats().getOrDefault("attack-speed",1.6)-4,slot);}else attr(m,"offarmor",Attribute.ARMOR,set.stats().getOrDefault("offhand-armor",1.0),slot);m.getPersistentDataContainer().set(setKey,PersistentDataType.STRING,set.id());m.getPersistentDataContainer().set(partKey,PersistentDataType.STRING,part);m.setUnbreakable(config.getBoolean("unbreakable",false));m.setEnchantmentGlintOverride(set.tier()>=8&&config.getBoolean("mythic-glint",false));item.setItemMeta(m);item.setData(DataComponentTypes.ITEM_MODEL,Key.key("forgehud","armory/"+set.id()+"/"+part));item.setData(DataComponentTypes.TOOLTIP_STYLE,Key.key("forgehud","talent"));if(i<4)item.setData(DataComponentTypes.EQUIPPABLE,Equippable.equippable(slot).assetId(Key.key("forgehud","armory/"+set.id())).build());return item;}
    /**
     * Every digit of the six-digit hex color gets its own section sign, so 0xff8800 becomes
     * §f§f§8§8§0§0, the form the §x prefix in item expects.
     */
    static String hex(int color){StringBuilder b=new StringBuilder();for(char c:String.format("%06x",color).toCharArray())b.append('§').append(c);return b.toString();}
    /**
     * The key combines stat name and slot, so one item's modifiers never share a key.
     */
    void attr(ItemMeta m,String n,Attribute a,double v,EquipmentSlot slot){m.addAttributeModifier(a,new AttributeModifier(core.key("armory_"+n+"_"+slot.name().toLowerCase(Locale.ROOT)),v,AttributeModifier.Operation.ADD_NUMBER,slot.getGroup()));}

    /**
     * The permission is rechecked here so menu buttons are gated too; items that do not fit in the
     * inventory are dropped at the target's feet instead of being lost.
     */
    void grant(CommandSender sender,Player target,SetDef set,String mode){if(!sender.hasPermission("forgehud.admin")){sender.sendMessage("§cOnly admins can grant equipment.");return;}if(!mode.equals("all")&&!PARTS.contains(mode)){sender.sendMessage("§cUnknown piece.");return;}for(String part:mode.equals("all")?PARTS:List.of(mode))target.getInventory().addItem(item(set,part)).values().forEach(item->target.getWorld().dropItemNaturally(target.getLocation(),item));sender.sendMessage("ARMORY_OK "+set.id()+" "+mode+" → "+target.getName());}
    /**
     * The chance is clamped to 0-1 with a default of 2.5 percent; with the default window of 14 a
     * level 30 hero can get sets of level 16 to 30, and min never goes below 1. Both set and piece
     * are chosen uniformly.
     */
    void drop(Hero h,LivingEntity dead,List<ItemStack>drops){if(!config.getBoolean("enabled",true)||!config.getBoolean("loot.enabled",true)||!(dead instanceof Monster)||core.isDummy(dead)||dead.getScoreboardTags().contains("forge_minion")||Math.random()>=Math.max(0,Math.min(1,config.getDouble("loot.chance",.025))))return;int min=Math.max(1,h.level-config.getInt("loot.level-window",14));var options=sets.values().stream().filter(s->s.cls().equals(h.cls.id())&&s.level()<=h.level&&s.level()>=min).toList();if(!options.isEmpty())drops.add(item(options.get(new Random().nextInt(options.size())),PARTS.get(new Random().nextInt(6))));}
    /**
     * At most 28 sets fit, seven per row starting at slot 10 and skipping the border columns:
     * entry 8 goes to 10 + 9 + 1 = 20. An unknown class id falls back to the home menu.
     */
    void browse(Player p,String clsId){var cls=core.classes.get(clsId);if(cls==null){home(p);return;}var menu=new PartyMenu(core,p,"Armory • "+cls.displayName());var choices=sets.values().stream().filter(s->s.cls().equals(clsId)).toList();for(int i=0;i<choices.size()&&i<28;i++){var set=choices.get(i);int slot=10+i/7*9+i%7;menu.inv.setItem(slot,item(set,"helmet"));menu.actions.put(slot,x->details(x,set.id()));}menu.button(49,Material.ARROW,"§eAll classes",List.of(),this::home);menu.show();}
    /**
     * Class buttons start at slot 19 and skip every other slot.
     */
    void home(Player player){var menu=new PartyMenu(core,player,"Armory • Class collections");int i=0;for(var cls:core.classes.values())menu.button(19+i++*2,cls.menuIcon(),cls.color()+"§l"+cls.displayName(),List.of("§7"+sets.values().stream().filter(s->s.cls().equals(cls.id())).count()+" installed equipment sets","§7Armor • Weapon • Offhand","§eClick to browse"),p->browse(p,cls.id()));menu.button(49,Material.BARRIER,"§7Close",List.of(),HumanEntity::closeInventory);menu.show();}
    /**
     * Previews are freshly built items in slots 19-24 with no click action; the active count comes
     * from counts, so it shows 0 for non-hero players or pieces that do not qualify.
     */
    void details(Player p,String id){var set=sets.get(id);if(set==null){home(p);return;}var menu=new PartyMenu(core,p,"Armory • "+set.name());for(int i=0;i<6;i++)menu.inv.setItem(19+i,item(set,PARTS.get(i)));var h=core.hero(p);int active=h==null?0:counts(h).getOrDefault(id,0);menu.button(4,Material.BOOK,"§6"+set.name(),List.of("§7"+set.lore(),"§7Active pieces: "+active+" / 6","§7Bonuses unlock at class level "+set.level(),"§8Preview only — loot or admin grants supply items."),null);if(p.hasPermission("forgehud.admin"))menu.button(40,Material.CHEST,"§aGrant this set to yourself",List.of("§8Admin only • adds 6 items","§7Existing equipment is never replaced."),x->grant(x,x,set,"all"));menu.button(49,Material.ARROW,"§eBack to collection",List.of(),x->browse(x,set.cls()));menu.show();}
    /**
     * Subcommands are tried in order: effects with no argument flips the current particle setting,
     * give needs admin rights and a known player and set, and stats prints the raw state. Any
     * other argument opens a set's details if it is a set ID, otherwise it is treated as a class
     * id. Always returns true so no usage text is shown.
     */
    @Override public boolean onCommand(CommandSender s,Command c,String l,String[]a){if(a.length>0&&a[0].equalsIgnoreCase("effects")&&s instanceof Player p){boolean on=a.length<2?!visuals.enabled(p):!a[1].equalsIgnoreCase("off");visuals.toggle(p,on);p.sendMessage("Equipment particles: "+(on?"ON":"OFF"));return true;}if(a.length>0&&a[0].equalsIgnoreCase("give")){if(!s.hasPermission("forgehud.admin")){s.sendMessage("§cOnly admins can grant equipment.");return true;}Player t=a.length>1?Bukkit.getPlayerExact(a[1]):null;SetDef set=a.length>2?sets.get(a[2]):null;if(t==null||set==null){s.sendMessage("§7/armory give <player> <set-id> [all|helmet|chestplate|leggings|boots|weapon|offhand]");return true;}grant(s,t,set,a.length>3?a[3]:"all");return true;}if(a.length>0&&a[0].equalsIgnoreCase("stats")&&s instanceof Player p){Hero h=core.hero(p);s.sendMessage("ARMORY_STATE sets="+sets.size()+" pieces="+sets.size()*6+" active="+(h==null?"{}":counts(h))+" effects="+(h==null?"{}":effects(h)));return true;}if(s instanceof Player p){if(a.length>0&&sets.containsKey(a[0]))details(p,a[0]);else if(a.length>0)browse(p,a[0]);else home(p);}return true;}
    /**
     * Returning null lets Bukkit offer online player names, which covers the player argument of
     * give.
     */
    @Override public List<String>onTabComplete(CommandSender s,Command c,String l,String[]a){if(a.length==1){List<String>out=new ArrayList<>(core.classes.keySet());out.add("stats");out.add("effects");if(s.hasPermission("forgehud.admin"))out.add("give");return out.stream().filter(x->x.startsWith(a[0])).toList();}if(a.length==3&&a[0].equals("give")&&s.hasPermission("forgehud.admin"))return sets.keySet().stream().filter(x->x.startsWith(a[2])).toList();if(a.length==4&&a[0].equals("give"))return List.of("all","helmet","chestplate","leggings","boots","weapon","offhand");return null;}
}
