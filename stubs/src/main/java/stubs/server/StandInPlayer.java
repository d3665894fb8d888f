/* The stand-in server's player: an Adventure Audience whose chat, action bar, title, boss bars and
 * plugin messages are recorded for the console's show, with an inventory and an open view. */
package stubs.server;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.kyori.adventure.title.Title;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;

public class StandInPlayer extends StandInEntity.Living implements Player {
    final String name;
    final boolean op;
    final StandInServer server;
    final PlayerInventory inventory = new PlayerInventory(() -> null);
    InventoryView view;
    boolean online = true, sneaking, allowFlight;
    int level, airTicks;
    float exp;
    final List<String> chat = new ArrayList<>();
    final List<String> messages = new ArrayList<>();
    final Set<BossBar> bars = new LinkedHashSet<>();
    final List<String> packs = new ArrayList<>();
    /** Particles sent to this player since the last show, counted by type (Paper sends each as a packet). */
    final java.util.Map<String, Integer> particles = new java.util.TreeMap<>();
    Component actionBar = Component.empty();
    Title title;
    /** Where plugin messages to this player go besides the record (the stand-in client, when one plays). */
    BiConsumer<String, byte[]> client;

    StandInPlayer(StandInServer server, String name, boolean op, Location at) {
        super(EntityType.PLAYER, at, 0.6, 1.8, 20);
        this.server = server; this.name = name; this.op = op;
        equipment = inventory;
        closeInventory();
    }
    /** The same player joining again: saved data and inventory kept, the session's screen state new. */
    StandInPlayer rejoin(Location at) {
        online = true; location = at.clone(); chat.clear(); messages.clear(); bars.clear(); actionBar = Component.empty(); title = null;
        closeInventory();
        return this;
    }
    static String plain(Component c) { return PlainTextComponentSerializer.plainText().serialize(c); }
    /** The offline-mode UUID Paper gives a player of this name. */
    static UUID id(String name) { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)); }
    @Override public UUID getUniqueId() { return id(name); }
    @Override public String getName() { return name; }
    @Override public boolean isOnline() { return online; }
    @Override public boolean isOp() { return op; }
    @Override public boolean hasPermission(String permission) { return server.hasPermission(this, permission); }
    @Override public void sendMessage(String message) { chat.add(message); }
    @Override public void sendMessage(@NotNull Component message) { chat.add(plain(message)); }
    @Override public void sendActionBar(@NotNull Component message) { actionBar = message; }
    @Override public void showTitle(@NotNull Title title) { this.title = title; }
    @Override public void showBossBar(@NotNull BossBar bar) { bars.add(bar); }
    @Override public void hideBossBar(@NotNull BossBar bar) { bars.remove(bar); }
    @Override public boolean isSneaking() { return sneaking; }
    /**
     * Ignored here, unlike Paper, which sets the player flying.
     */
    @Override public void setFlying(boolean flying) {}
    @Override public boolean getAllowFlight() { return allowFlight; }
    @Override public void setAllowFlight(boolean allow) { allowFlight = allow; }
    @Override public int getLevel() { return level; }
    @Override public void setLevel(int level) { this.level = level; }
    @Override public float getExp() { return exp; }
    @Override public void setExp(float exp) { this.exp = exp; }
    /**
     * Always 20 here; Paper gives the player's actual hunger.
     */
    @Override public int getFoodLevel() { return 20; }
    @Override public Location getRespawnLocation() { return null; }
    /**
     * Always true here; in Paper a plugin can hide one player from another.
     */
    @Override public boolean canSee(Player other) { return true; }
    @Override public boolean isOnGround() { return airTicks == 0 && super.isOnGround(); }
    @Override public void sendPluginMessage(Plugin plugin, String channel, byte[] message) {
        if (!server.getMessenger().isOutgoingChannelRegistered(channel)) throw new IllegalArgumentException("Channel " + channel + " is not registered for outgoing messages");
        messages.add(channel + " " + StandInServer.text(message));
        if (client != null) client.accept(channel, message.clone());
    }
    @Override public void addResourcePack(UUID id, String url, byte[] hash, String prompt, boolean force) {
        packs.add(id + " " + url + " sha1=" + java.util.HexFormat.of().formatHex(hash) + (force ? " forced" : ""));
    }
    @Override public void spawnParticle(org.bukkit.Particle particle, Location at, int count, Object... rest) { particles.merge(particle.name(), count, Integer::sum); }
    @Override public void playSound(Location at, Sound sound, float volume, float pitch) {}
    @Override public void playSound(Entity at, Sound sound, float volume, float pitch) {}
    @Override public PlayerInventory getInventory() { return inventory; }
    @Override public EntityEquipment getEquipment() { return inventory; }
    @Override public InventoryView openInventory(Inventory top) { view = new InventoryView(top, this); return view; }
    @Override public InventoryView getOpenInventory() { return view; }
    @Override public void closeInventory() { view = new InventoryView(new Inventory(null, InventoryType.CRAFTING, 5, Component.text("Crafting")), this); }
    /**
     * Always survival here, unlike Paper's per-player game mode.
     */
    @Override public GameMode getGameMode() { return GameMode.SURVIVAL; }
    @Override public Location getEyeLocation() { return location.clone().add(0, 1.62, 0); }
    @Override EntityDeathEvent deathEvent() {
        List<ItemStack> drops = new ArrayList<>();
        for (ItemStack i : inventory.getContents()) if (i != null) drops.add(i);
        return new PlayerDeathEvent(this, drops);
    }
    /** A dead player stays in the world, with an empty inventory, until respawn. */
    @Override void afterDeath() { inventory.clear(); }
    @Override String describe() { return "PLAYER '" + name + "'" + " health=" + one(health); }
}
