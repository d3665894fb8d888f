/*
 * Owns the skill bar: which class skill sits at each of the seven bar positions, the client mod's
 * cast channel and the /skills menu. The client sends two bytes on forgehud:cast, a version of 1
 * and a slot: slot 0 is its handshake, which enrols the player in clients, and slots 1 to 7 cast
 * bar positions 0 to 6 through ForgeCore.cast exactly as a number key in skill mode would. Players
 * in clients get the client tree from openTalents and key digits 1-7 on the HUD. /skills shows the
 * same bar as a one-row menu for players without the mod; a click casts that position.
 */
package local.forgehud;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import local.forgehud.api.Hero;
import local.forgehud.api.SkillDef;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;
import org.bukkit.plugin.messaging.PluginMessageListener;

/** Bar positions, client casting over forgehud:cast and the /skills bar menu. */
final class SkillControls implements TabExecutor, PluginMessageListener {
    static final String CHANNEL = "forgehud:cast";
    final ForgeCore core;
    /**
     * Players whose client mod completed the handshake on this connection; quit drops them, and
     * readers recheck controls.client-enabled themselves.
     */
    final Set<UUID> clients = new HashSet<>();

    SkillControls(ForgeCore core) {
        this.core = core;
        // Incoming only: nothing is ever sent back on the cast channel.
        core.getServer().getMessenger().registerIncomingPluginChannel(core, CHANNEL, this);
    }

    /**
     * Position 0-6 holds the class skill of the same slot, so key N casts slot N-1 and slot 6, the
     * ultimate, sits on key 7; the class menu labels them the same way. Any other position, or an
     * empty slot, gives null.
     */
    SkillDef skill(Hero hero, int position) {
        return hero == null || position < 0 || position > 6 ? null : hero.cls.bySlot(position);
    }

    @Override public void onPluginMessageReceived(String channel, Player player, byte[] data) {
        // Exactly [version 1][slot]; any other length or version is dropped without a reply.
        if (!CHANNEL.equals(channel) || data.length != 2 || data[0] != 1) return;
        int slot = data[1] & 0xFF;
        if (!player.hasPermission("forgehud.use") || !core.getConfig().getBoolean("controls.client-enabled", true)) return;
        if (slot == 0) { clients.add(player.getUniqueId()); return; }
        // A cast is honoured only after the handshake, and slots past 7 are ignored.
        if (slot > 7 || !clients.contains(player.getUniqueId())) return;
        Hero hero = core.hero(player);
        SkillDef skill = skill(hero, slot - 1);
        if (skill != null) core.cast(hero, skill, false);
    }

    void quit(Player player) { clients.remove(player.getUniqueId()); }

    @Override public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Non-player senders get no reply; a player without a class is told as /talents tells them.
        if (!(sender instanceof Player player)) return true;
        Hero hero = core.hero(player);
        if (hero == null) { player.sendMessage("§7Pick a class first: §f/class"); return true; }
        open(hero);
        return true;
    }

    @Override public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        return List.of();
    }

    /**
     * One row: positions 0-6 sit in slots 0-6, under the hotbar keys 1-7 that cast them; empty
     * positions stay empty.
     */
    void open(Hero hero) {
        ForgeCore.Menu menu = new ForgeCore.Menu() {
            void click(Player who, int slot) {
                // A menu left over from another class, or another player's hero, only closes.
                if (core.hero(who) != hero) { who.closeInventory(); return; }
                SkillDef skill = core.barSkill(hero, slot);
                if (skill == null) return;
                // The menu closes first so the cast and its feedback are seen, then the skill is
                // cast with the usual cooldown and cost checks, as a number key would.
                who.closeInventory();
                core.cast(hero, skill, false);
            }
        };
        menu.inv = Bukkit.createInventory(menu, 9, hero.cls.displayName() + " skills");
        for (int position = 0; position < 7; position++) {
            SkillDef skill = skill(hero, position);
            if (skill != null) menu.inv.setItem(position, core.icon(hero, skill, position + 1));
        }
        hero.player.openInventory(menu.inv);
    }
}
