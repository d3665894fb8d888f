/*
 * The stand-in client's game for one player (stand-in host code, not a Minecraft class): loaded by
 * StandInClient's GameLoader with the Minecraft and Fabric stand-ins and the mod, it builds the
 * client (480x270 GUI), runs the client entrypoints, connects, and then runs ticks, the HUD and
 * screen render, server messages, the disconnect and the console lines (hud lists the texts of the
 * last frame). Keys go through the keyboard's method_1466 (so KeyboardMixin sees them) with the
 * window's held keys updated first. Mouse lines (click, release X Y, drag, scroll, button) go to
 * the open screen's own input methods and move the mouse there. Each frame the armor feature
 * renderer (class_970) renders the local player wearing what the server says they wear
 * (equipment); armor lists the parts it submitted, and reload runs the resource reload listeners.
 * Assets come from run/clients/NAME/resources/assets (a folder resource pack) over the classpath.
 */
package stubs.client.game;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1041;
import net.minecraft.class_10034;
import net.minecraft.class_10192;
import net.minecraft.class_11659;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_1304;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2960;
import net.minecraft.class_309;
import net.minecraft.class_310;
import net.minecraft.class_3264;
import net.minecraft.class_3300;
import net.minecraft.class_332;
import net.minecraft.class_3675;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_4587;
import net.minecraft.class_5321;
import net.minecraft.class_634;
import net.minecraft.class_640;
import net.minecraft.class_746;
import net.minecraft.class_9334;
import net.minecraft.class_970;
import net.minecraft.class_9779;
import stubs.client.ClientSide;

public final class ClientGame implements ClientSide {
    static final int WIDTH = 480, HEIGHT = 270;
    private final class_1041 window = new class_1041(0x5EED0001L, WIDTH, HEIGHT);
    private final class_310 client;
    private final class_309 keyboard;
    private final class_9779 tickCounter = new class_9779() {};
    private final UUID self;
    private final BiConsumer<String, byte[]> toServer;
    private final Predicate<String> serverChannels;
    private final Consumer<String> commands;
    private int mouseX = -1, mouseY = -1;
    private BufferedImage frame;
    private List<String> texts = List.of();
    /** Light of the player's block: sky 15, block 0 (emissive parts show full light 0xF000F0). */
    static final int LIGHT = 0xF00000;
    private final class_970 armor = new class_970();
    private final Map<class_1304, class_1799> worn = new EnumMap<>(class_1304.class);
    private List<String> parts = List.of();

    public ClientGame(UUID id, BiConsumer<String, byte[]> toServer, Predicate<String> serverChannels, Consumer<String> commands,
                      Path configDir, List<String> entrypoints) throws Exception {
        self = id; this.toServer = toServer; this.serverChannels = serverChannels; this.commands = commands;
        Files.createDirectories(configDir);
        FabricLoader.getInstance().setConfigDir(configDir);
        client = new class_310(window, new class_3300(getClass().getClassLoader(), configDir.resolveSibling("resources")));
        keyboard = new class_309(client);
        for (String entrypoint : entrypoints)
            ((ClientModInitializer) Class.forName(entrypoint, true, getClass().getClassLoader()).getDeclaredConstructor().newInstance()).onInitializeClient();
        reload();
        reconnect();
    }

    @Override public void reconnect() {
        if (client.method_1562() != null) return;
        class_634 connection = new class_634(toServer, serverChannels, commands);
        connection.list.put(self, new class_640(self));
        client.join(connection, new class_746(self));
    }

    @Override public void receive(String channel, byte[] bytes) {
        // A payload no receiver takes, or one its codec rejects, is dropped with a line, where Minecraft
        // would drop the connection.
        try { if (!ClientPlayNetworking.deliver(channel, bytes)) System.err.println("[stand-in client] dropped " + channel + ": no S2C codec or receiver"); }
        catch (RuntimeException e) { System.err.println("[stand-in client] dropped " + channel + ": " + e); }
    }

    @Override public void tick() {
        client.runTasks();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
        class_11659 queue = new class_11659();
        if (client.field_1724 != null && !worn.isEmpty()) {
            class_10034 state = new class_10034();
            state.equipment.putAll(worn);
            armor.render(new class_4587(), queue, LIGHT, state);
        }
        parts = queue.submitted;
        BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_ARGB);
        class_332 draw = new class_332(image);
        draw.method_25296(0, 0, WIDTH, HEIGHT * 3 / 5, 0xFF6F9FD8, 0xFFB5CFEA);
        draw.method_25294(0, HEIGHT * 3 / 5, WIDTH, HEIGHT, 0xFF557536);
        HudRenderCallback.EVENT.invoker().onHudRender(draw, tickCounter);
        if (client.field_1755 != null) client.field_1755.method_25394(draw, mouseX, mouseY, 0f);
        frame = image;
        texts = draw.texts;
    }

    @Override public void disconnect() {
        class_634 connection = client.method_1562();
        if (connection == null) return;
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(connection, client);
        client.leave();
    }

    @Override public void playerList(Set<UUID> players) {
        class_634 connection = client.method_1562();
        if (connection == null) return;
        connection.list.keySet().removeIf(id -> !id.equals(self) && !players.contains(id));
        players.forEach(id -> connection.list.putIfAbsent(id, new class_640(id)));
    }

    /**
     * slot (HEAD, CHEST, LEGS, FEET) to {equippable slot or "", equipment asset "ns:path" or "", "glint" or ""}.
     * Only armor slots reach the armor feature: a piece in another slot is skipped, and an equippable
     * slot that is no armor slot (HAND, OFF_HAND, BODY…) matches none, so the stack gets no equippable.
     */
    @Override public void equipment(Map<String, String[]> pieces) {
        worn.clear();
        pieces.forEach((slot, piece) -> {
            if (slot(slot) == null) return;
            class_1799 stack = new class_1799(class_1802.field_8407);
            if (slot(piece[0]) != null) stack.method_57379(class_9334.field_54196, new class_10192(slot(piece[0]),
                    piece[1].isEmpty() ? Optional.empty() : Optional.of(new class_5321<>(class_2960.method_60654(piece[1])))));
            stack.glint = piece[2].equals("glint");
            worn.put(slot(slot), stack);
        });
    }

    /** The armor slot of that name, or null for any other name. */
    private static class_1304 slot(String name) {
        return switch (name) { case "HEAD" -> class_1304.field_6169; case "CHEST" -> class_1304.field_6174; case "LEGS" -> class_1304.field_6172; case "FEET" -> class_1304.field_6166; default -> null; };
    }

    @Override public String command(String[] words) {
        String verb = words.length == 0 ? "" : words[0];
        if (verb.equals("release") && words.length == 3 || verb.equals("click") || verb.equals("drag") || verb.equals("scroll") || verb.equals("button")) return mouse(words);
        return switch (verb) {
            case "press", "release" -> words.length == 2 ? key(words[1], verb.equals("press")) : "usage: " + verb + " KEY";
            case "armor" -> parts.isEmpty() ? "no armor parts submitted" : String.join("\n", parts);
            case "reload" -> { reload(); yield "resources reloaded"; }
            case "screen" -> screen();
            case "hud" -> frame == null ? "nothing rendered yet" : texts.isEmpty() ? "no text drawn" : String.join("\n", texts);
            case "screenshot" -> words.length == 2 ? screenshot(words[1]) : "usage: screenshot FILE.png";
            default -> "client lines: " + LINES;
        };
    }

    /** A resource reload: Fabric's client reload listeners run. */
    private void reload() { ResourceManagerHelper.get(class_3264.field_14188).reload(client.method_1478()); }

    private String key(String name, boolean press) {
        int code = class_3675.code(name);
        if (code < 0) return "unknown key " + name + " (GLFW names such as LEFT_ALT, 1, F8, ESCAPE)";
        boolean held = window.held.contains(code);
        if (!press && !held) return class_3675.name(code) + " is not held";
        int action = !press ? 0 : held ? 2 : 1;
        if (press) window.held.add(code); else window.held.remove(code);
        class_437 before = client.field_1755;
        int reached = keyboard.reached;
        keyboard.method_1466(window.method_4490(), action, new class_11908(code));
        String out = class_3675.name(code) + " " + (action == 0 ? "release" : action == 1 ? "press" : "repeat")
                + (keyboard.reached > reached ? ": reached the game" : ": cancelled before the game saw it");
        return out + screenChange(before);
    }

    /** A mouse line through the open screen's own input methods; BUTTON is 0/1/2 or LEFT/RIGHT/MIDDLE; a label matches with runs of spaces as one. */
    private String mouse(String[] w) {
        class_437 screen = client.field_1755;
        if (screen == null) return "no screen open";
        String out;
        try {
            switch (w[0]) {
                case "click" -> {
                    int button = w.length > 3 ? switch (w[3].toUpperCase(java.util.Locale.ROOT)) { case "LEFT" -> 0; case "RIGHT" -> 1; case "MIDDLE" -> 2; default -> Integer.parseInt(w[3]); } : 0;
                    out = "click " + at(w[1], w[2]) + " button " + button + ": " + taken(screen.method_25402(new class_11909(mouseX, mouseY, button), false));
                }
                case "release" -> out = "release " + at(w[1], w[2]) + ": " + taken(screen.method_25406(new class_11909(mouseX, mouseY, 0)));
                case "drag" -> {
                    double x1 = Double.parseDouble(w[1]), y1 = Double.parseDouble(w[2]);
                    String press = "press " + at(w[1], w[2]) + ": " + taken(screen.method_25402(new class_11909(x1, y1, 0), false));
                    out = press + "; drag to " + at(w[3], w[4]) + ": " + taken(screen.method_25403(new class_11909(mouseX, mouseY, 0), mouseX - x1, mouseY - y1));
                }
                case "scroll" -> out = "scroll " + at(w[1], w[2]) + " by " + w[3] + ": " + taken(screen.method_25401(mouseX, mouseY, 0, Double.parseDouble(w[3])));
                default -> {
                    String label = String.join(" ", java.util.Arrays.copyOfRange(w, 1, w.length));
                    class_4185 b = screen.buttons().stream().filter(x -> x.method_25369().getString().replaceAll(" +", " ").startsWith(label)).findFirst().orElse(null);
                    if (b == null) return "no button " + label;
                    at(String.valueOf(b.method_46426() + b.field_22758 / 2), String.valueOf(b.method_46427() + b.field_22759 / 2));
                    out = "button [" + b.method_25369().getString() + "] at " + mouseX + "," + mouseY + ": " + taken(screen.method_25402(new class_11909(mouseX, mouseY, 0), false));
                }
            }
        } catch (RuntimeException e) {
            if (e instanceof NumberFormatException || e instanceof ArrayIndexOutOfBoundsException) return "usage: " + MOUSE_LINES;
            throw e;
        }
        return out + screenChange(screen);
    }

    /** "; screen now X|none" when the open screen is no longer before, else nothing. */
    private String screenChange(class_437 before) {
        return client.field_1755 == before ? "" : "; screen now " + (client.field_1755 == null ? "none" : client.field_1755.getClass().getSimpleName());
    }

    /** Moves the mouse (whole GUI pixels, as the next frame renders it). */
    private String at(String x, String y) { mouseX = (int) Double.parseDouble(x); mouseY = (int) Double.parseDouble(y); return mouseX + "," + mouseY; }
    private static String taken(boolean taken) { return taken ? "taken by the screen" : "not taken"; }

    private String screen() {
        class_437 screen = client.field_1755;
        if (screen == null) return "no screen open";
        StringBuilder out = new StringBuilder(screen.getClass().getName() + " \"" + screen.title().getString() + "\" " + screen.field_22789 + "x" + screen.field_22790);
        for (class_4185 b : screen.buttons())
            out.append("\n  [").append(b.method_25369().getString()).append("] at ").append(b.method_46426()).append(',').append(b.method_46427())
               .append(" size ").append(b.field_22758).append('x').append(b.field_22759).append(b.field_22763 ? "" : " inactive");
        return out.toString();
    }

    private String screenshot(String file) {
        if (frame == null) return "nothing rendered yet";
        try {
            File out = new File(file).getAbsoluteFile();
            out.getParentFile().mkdirs();
            ImageIO.write(frame, "png", out);
            return "wrote " + out + " (" + WIDTH + "x" + HEIGHT + ")";
        } catch (Exception e) { return "cannot write " + file + ": " + e; }
    }
}
