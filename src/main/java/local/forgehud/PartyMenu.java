/*
 * Builds the 54-slot chest screens players use to manage a party: the main roster, display
 * settings, per-member actions, a confirmation prompt and a paged invite list. Each screen is a
 * new PartyMenu that first fills every slot with a blank pane, then places buttons whose optional
 * callbacks are stored by slot in the actions map. A click from the viewing player looks up that
 * slot's callback and runs it on a later scheduler tick. Most callbacks pass an fparty subcommand
 * to the party command handler through run and then reopen a screen, so the redrawn menu reflects
 * the new party state.
 */
package local.forgehud;

import io.papermc.paper.datacomponent.DataComponentTypes;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import local.forgehud.api.Hero;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.ShadowColor;
import net.kyori.adventure.text.format.TextColor;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * One instance per opened screen; the inventory's holder is this object, and its buttons and
 * callbacks are never reused after the screen is rebuilt.
 */
final class PartyMenu extends ForgeCore.Menu {
    final ForgeCore core;
    final Player viewer;
    /**
     * Maps a slot index to the callback for that slot; only slots given a non-null callback get an
     * entry, so clicks on blank or informational slots do nothing.
     */
    final Map<Integer,Consumer<Player>> actions = new HashMap<>();
    /**
     * When the viewer's id is in packReady, the title becomes a glyph background placed with
     * negative shifts followed by the text, with " • " swapped for " / "; otherwise the plain
     * title string is used.
     */
    PartyMenu(ForgeCore c,Player v,String t){ core=c; viewer=v; if(core.packReady.contains(v.getUniqueId())){ TextComponent font=Component.text(core.hud.shift(-8)+core.hud.glyphs.get("party_menu").ch()+core.hud.shift(-168)).font(Hud.FONT).color(TextColor.color(0xffffff)).shadowColor(ShadowColor.none()); inv=Bukkit.createInventory(this,54,Component.empty().append(font).append(Component.text(t.replace(" • "," / ")).font(Hud.DEFAULT).color(TextColor.color(0xe5cba3)))); } else inv=Bukkit.createInventory(this,54,t);
        // Every slot starts as a blank pane with no callback, so later button calls only overwrite
        // the slots they use.
        for(int i=0;i<54;i++) button(i,Material.BLACK_STAINED_GLASS_PANE," ",List.of(),null); }
    @Override
    void click(Player p,int s){ if(!p.equals(viewer)||!p.hasPermission("forgehud.use"))return; Consumer<Player>a=actions.get(s); if(a!=null)Bukkit.getScheduler().runTask(core,()->{if(p.isOnline())a.accept(p);}); }
    void button(int s,Material m,String name,List<String>lore,Consumer<Player>a){ ItemStack it=new ItemStack(m); ItemMeta meta=it.getItemMeta(); meta.setDisplayName(name); meta.setLore(lore); meta.addItemFlags(ItemFlag.values());
        // The item model is picked by material, so different buttons with the same material share
        // a model; for example LIME_DYE gets "ready" even on the accept-invitation button, and
        // PAPER or PLAYER_HEAD keep their vanilla look.
        String model=switch(m){case COMPASS->"party";case TOTEM_OF_UNDYING->"create";case CLOCK->"refresh";case TNT,REDSTONE->"remove";case OAK_DOOR->"leave";case BELL->"bell";case ENDER_EYE->"dungeon";case SPYGLASS,COMPARATOR->"settings";case GOLDEN_HELMET->"crown";case WRITABLE_BOOK->"invite";case RED_DYE,RED_CONCRETE->"cancel";case LIME_DYE,LIME_CONCRETE->"ready";case ARROW->"back";case BARRIER->"close";case BLACK_STAINED_GLASS_PANE->"blank";default->null;};
        if(model!=null)meta.setItemModel(new NamespacedKey("forgehud","party/"+model)); it.setItemMeta(meta); it.setData(DataComponentTypes.TOOLTIP_STYLE,Key.key("forgehud","talent")); inv.setItem(s,it); if(a!=null)actions.put(s,a); }
    /**
     * Runs the party command as if the player typed it, e.g. run(q,"invite",name) calls onCommand
     * with args ["invite", name].
     */
    void run(Player p,String... args){ core.parties.onCommand(p,core.getCommand("fparty"),"fparty",args); }
    void show(){ viewer.openInventory(inv); }
    static void open(ForgeCore core,Player p){
        // The leader flag is worked out once here and captured by every callback, so it stays as
        // it was until the screen is reopened.
        PartyMenu m=new PartyMenu(core,p,"Party • Your fellowship"); Parties.View v=core.parties.view(p); boolean leader=v!=null&&v.leader().equals(p.getUniqueId());
        // Online count treats a member as online when Bukkit.getPlayer finds them, e.g. 4 members
        // with 3 found shows "4 members • 3 online".
        m.button(4,Material.COMPASS,"§6§lYOUR FELLOWSHIP",List.of("§7"+(core.parties.linked?"Connected to DungeonForge":"ForgeHUD parties"),"§7"+(v==null?"Gather your allies.":v.members().size()+" members • "+v.members().stream().filter(i->Bukkit.getPlayer(i)!=null).count()+" online"),"§8Click a member to manage them."),null);
        // Without a party only create, accept and deny are offered; with one, members fill
        // consecutive slots from 19, and clicking your own head toggles ready while a leader
        // clicking another head opens the member screen.
        if(v==null){m.button(20,Material.TOTEM_OF_UNDYING,"§aCreate a party",List.of("§7Start a fellowship and invite friends."),q->{m.run(q,"create");open(core,q);}); m.button(22,Material.LIME_DYE,"§aAccept invitation",List.of("§7Join your most recent active invite."),q->{m.run(q,"accept");open(core,q);}); m.button(24,Material.RED_DYE,"§cDecline invitation",List.of("§7Dismiss your current invitation."),q->{m.run(q,"deny");open(core,q);});}
        else{int slot=19; for(UUID id:v.members()){ int s=slot++; Player target=Bukkit.getPlayer(id); Hero h=target==null?null:core.hero(target); m.button(s,Material.PLAYER_HEAD,core.parties.row(v,id),List.of("§7"+(h==null?"Adventurer":h.cls.displayName()+" • Level "+h.level),core.parties.vitals(p,id),"", id.equals(p.getUniqueId())?"§eClick to toggle ready": leader?"§eClick for member actions":"§8Only the leader can manage members."),q->{ if(id.equals(q.getUniqueId())){m.run(q,"ready");open(core,q);} else if(leader)member(core,q,id,v.identity());}); SkullMeta sm=(SkullMeta)m.inv.getItem(s).getItemMeta(); sm.setOwningPlayer(Bukkit.getOfflinePlayer(id)); m.inv.getItem(s).setItemMeta(sm);}
        // The label reads the current ready state, but the click always sends "ready", which flips
        // it.
        m.button(37,Material.LIME_DYE,core.parties.isReady(v,p.getUniqueId())?"§aReady ✓ — click to unset":"§eMark yourself ready",List.of("§7Your status is visible to the whole party."),q->{m.run(q,"ready");open(core,q);});
        // Leader-only buttons only change their lore hint for non-leaders; the callback still
        // sends the command and leaves the decision to the command handler.
        m.button(38,Material.BELL,"§6Start ready check",List.of("§7Ask everyone to confirm they are ready.",leader?"§eClick to reset ready states and notify":"§8Leader only"),q->{m.run(q,"check");open(core,q);});
        m.button(39,Material.WRITABLE_BOOK,"§bInvite players",List.of("§7Choose an online player.",leader?"§eClick to browse":"§8Leader only"),q->invites(core,q,0));
        // The inventory is closed before the join command runs, and no menu is reopened
        // afterwards.
        m.button(41,Material.ENDER_EYE,"§dDungeon browser",List.of("§7Enter together through DungeonForge.",leader?"§eClick to browse dungeons":"§8Leader only"),q->{q.closeInventory();m.run(q,"join");});
        // Leave goes through confirm with the party identity seen now, so the command is skipped
        // if membership changes before the player confirms.
        m.button(42,Material.OAK_DOOR,"§cLeave party",List.of("§7Your character and equipment are kept."),q->confirm(core,q,"Leave your party?",v.identity(),"leave"));
        // Disband is only placed for the leader; the closing brace ends the has-party branch.
        if(leader)m.button(43,Material.TNT,"§cDisband party",List.of("§7Remove this party for all members.","§8Requires confirmation."),q->confirm(core,q,"Disband this party?",v.identity(),"disband"));}
        // Settings, Close and Refresh are added for players both with and without a party.
        m.button(45,Material.SPYGLASS,"§bParty HUD settings",List.of("§7Visibility and display preferences.","§8Companion: F8 → Party layout"),q->settings(core,q));
        m.button(49,Material.BARRIER,"§7Close",List.of(),HumanEntity::closeInventory); m.button(53,Material.CLOCK,"§eRefresh",List.of("§7Refresh members and health."),q->open(core,q)); m.show();
    }
    /**
     * Each toggle reopens settings right away so the label shows the new value.
     */
    static void settings(ForgeCore core,Player p){ PartyMenu m=new PartyMenu(core,p,"Party • Display settings");
        m.button(20,Material.ENDER_EYE,core.parties.visible(p)?"§aParty HUD: shown":"§7Party HUD: hidden",List.of("§eClick to toggle","§7Saved for this character."),q->{m.run(q,"hud");settings(core,q);});
        m.button(22,Material.PAPER,"§bDisplay yourself: "+(core.parties.showSelf(p)?"yes":"no"),List.of("§7Hide your row for a smaller HUD."),q->{core.parties.toggleSelf(q);settings(core,q);});
        // Informational only: a null callback means clicking it does nothing.
        m.button(24,Material.COMPARATOR,"§6Position, scale and density",List.of("§7With ForgeHUD Controls: press F8","§7then Party layout to adjust your HUD.","§7Vanilla: server config party.hud.x"),null);
        m.button(49,Material.ARROW,"§eBack",List.of(),q->open(core,q)); m.show(); }
    /**
     * The target's name is looked up again for the title, lore and confirm arguments.
     */
    static void member(ForgeCore core,Player p,UUID target,String identity){ PartyMenu m=new PartyMenu(core,p,"Party • "+core.parties.name(target));
        // Promote and kick pass the target's name as an extra argument, e.g. args ["promote",
        // name].
        m.button(20,Material.GOLDEN_HELMET,"§6Promote to leader",List.of("§7Transfer leadership to "+core.parties.name(target)),q->confirm(core,q,"Transfer leadership?",identity,"promote",core.parties.name(target)));
        m.button(24,Material.REDSTONE,"§cRemove member",List.of("§7Remove "+core.parties.name(target)+" from this party."),q->confirm(core,q,"Remove this member?",identity,"kick",core.parties.name(target)));
        m.button(49,Material.ARROW,"§eBack",List.of(),q->open(core,q)); m.show(); }
    /**
     * The varargs args are forwarded unchanged to run when the player confirms.
     */
    static void confirm(ForgeCore core,Player p,String prompt,String identity,String... args){ PartyMenu m=new PartyMenu(core,p,"Party • Confirm"); m.button(22,Material.PAPER,"§f"+prompt,List.of("§7This action affects your current party."),null);
        // On confirm the party is fetched again, and the command only runs if its identity still
        // matches the one captured when the prompt was built; otherwise a notice is sent, and
        // either way the main menu reopens.
        m.button(38,Material.LIME_CONCRETE,"§aConfirm",List.of(),q->{ Parties.View v=core.parties.view(q); if(v!=null&&identity.equals(v.identity()))m.run(q,args); else core.parties.send(q,"Party membership changed. Please review it again."); open(core,q);}); m.button(42,Material.RED_CONCRETE,"§7Cancel",List.of(),q->open(core,q)); m.show(); }
    /**
     * Candidates are online players other than the leader who are in no party, sorted by name;
     * pages hold 28, so page 2 starts at index 56.
     */
    static void invites(ForgeCore core,Player p,int page){ Parties.View v=core.parties.view(p); if(v==null||!v.leader().equals(p.getUniqueId())){core.parties.send(p,"Only the leader can invite.");return;} PartyMenu m=new PartyMenu(core,p,"Party • Invite players"); List<? extends Player>ps=Bukkit.getOnlinePlayers().stream().filter(x->!x.equals(p)&&core.parties.view(x)==null).sorted(Comparator.comparing(Player::getName)).toList(); int max=28,start=page*max;
        // Fills a 7-wide, 4-tall block inside the border: i=0 goes to slot 10, i=6 to 16, i=7 to
        // 19 and i=27 to 43.
        for(int i=0;i<max&&start+i<ps.size();i++){Player t=ps.get(start+i); int slot=10+(i/7)*9+(i%7); m.button(slot,Material.PLAYER_HEAD,"§f"+t.getName(),List.of("§eClick to invite"),q->{m.run(q,"invite",t.getName()); open(core,q);});}
        // Next appears only when players remain past this page, e.g. 30 candidates show Next on
        // page 0 and two heads on page 1; the empty notice appears only when there are no
        // candidates at all.
        if(ps.isEmpty())m.button(22,Material.PAPER,"§7No available players",List.of("§7Online players without a party appear here."),null); if(page>0)m.button(45,Material.ARROW,"§ePrevious",List.of(),q->invites(core,q,page-1)); m.button(49,Material.ARROW,"§eBack",List.of(),q->open(core,q)); if(start+max<ps.size())m.button(53,Material.ARROW,"§eNext",List.of(),q->invites(core,q,page+1)); m.show(); }
}
