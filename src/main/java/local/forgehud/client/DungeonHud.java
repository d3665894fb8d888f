/*
 * Shows a dungeon-progress panel fed by JSON snapshots from the server. On each connection the
 * client sends a one-byte Hello once the server accepts that channel. Snapshot payloads then
 * replace current on the client thread, and the HUD callback draws the panel only while the
 * setting is on, no screen is open, and the last accepted snapshot is under four seconds old.
 * text, number and clock turn snapshot fields into bounded values, so a missing or malformed field
 * draws as empty or zero.
 */
package local.forgehud.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

final class DungeonHud {
    record Snapshot(String json) implements class_8710 {
        static final class_8710.class_9154<Snapshot> ID = new class_8710.class_9154<>(class_2960.method_60655("forgehud", "dungeon"));
        /**
         * The JSON travels as raw UTF-8 bytes with no length prefix, so the reader takes every
         * remaining byte and refuses payloads over 8192 bytes.
         */
        static final class_9139<class_9129, Snapshot> CODEC = class_8710.method_56484(
                (snapshot, buf) -> buf.method_52983(snapshot.json.getBytes(StandardCharsets.UTF_8)),
                buf -> {
                    if (buf.readableBytes() > 8192) throw new IllegalArgumentException("Dungeon data too large");
                    return new Snapshot(buf.readCharSequence(buf.readableBytes(), StandardCharsets.UTF_8).toString());
                });
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    // Sent once per connection so the server knows this client can show the tracker.
    record Hello() implements class_8710 {
        static final class_8710.class_9154<Hello> ID = new class_8710.class_9154<>(class_2960.method_60655("forgehud", "dungeon_hello"));
        /**
         * The single byte carries nothing; the reader only consumes it.
         */
        static final class_9139<class_9129, Hello> CODEC = class_8710.method_56484((hello, buf) -> buf.method_52997(1), buf -> { buf.readByte(); return new Hello(); });
        @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
    }

    /**
     * current is the last accepted snapshot or null, updated is its arrival time in milliseconds,
     * and connected records whether Hello went out on this connection.
     */
    static JsonObject current;
    static long updated;
    static boolean connected;

    static void init() {
        PayloadTypeRegistry.playS2C().register(Snapshot.ID, Snapshot.CODEC);
        PayloadTypeRegistry.playC2S().register(Hello.ID, Hello.CODEC);
        // Runs on the client thread that also draws the HUD. A JSON null clears the tracker, an
        // object lacking run, objective or name is ignored and the old snapshot ages out, and
        // unparseable text clears it.
        ClientPlayNetworking.registerGlobalReceiver(Snapshot.ID, (snapshot, ctx) -> ctx.client().execute(() -> {
            try {
                JsonElement value = JsonParser.parseString(snapshot.json());
                if (value.isJsonNull()) { current = null; return; }
                JsonObject next = value.getAsJsonObject();
                if (!next.has("run") || !next.has("objective") || !next.has("name")) return;
                current = next;
                updated = System.currentTimeMillis();
            } catch (RuntimeException ignored) { current = null; }
        }));
        // Resetting connected on disconnect makes the tick handler send Hello again on the next
        // connection.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> { connected = false; current = null; });
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Tried every tick until canSend reports the channel open; setting connected then
            // stops further sends.
            if (client.method_1562() != null && !connected && ClientPlayNetworking.canSend(Hello.ID)) {
                ClientPlayNetworking.send(new Hello()); connected = true;
            }
        });
        HudRenderCallback.EVENT.register((draw, tickDelta) -> {
            class_310 client = class_310.method_1551();
            if (client.field_1724 == null || client.field_1755 != null || client.field_1690.field_1842) return;
            // Hide the tracker once the server stops sending snapshots.
            if (!ForgeControls.settings.dungeonHud || current == null || System.currentTimeMillis() - updated >= 4000) return;
            render(draw, client);
        });
    }

    /**
     * Replaces control characters with spaces and keeps at most max code points, so surrogate
     * pairs stay whole; a missing key, a non-string value or a null current yields an empty
     * string.
     */
    static String text(String key, int max) {
        try { return current.get(key).getAsString().replaceAll("[\\p{Cntrl}]", " ").codePoints().limit(max)
                .collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append).toString(); }
        catch (RuntimeException ignored) { return ""; }
    }

    /**
     * Clamps to 0–10000, so -3 shows as 0 and 25000 as 10000; a missing or non-numeric value gives
     * 0.
     */
    static int number(String key) {
        try { return Math.max(0, Math.min(10_000, current.get(key).getAsInt())); } catch (RuntimeException ignored) { return 0; }
    }

    /**
     * Caps input at one year of seconds and never folds minutes into hours, so 3725 becomes 62:05.
     */
    static String clock(long seconds) {
        seconds = Math.max(0, Math.min(31_536_000L, seconds));
        return String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * The compact panel is 76 tall instead of 110, dropping the lines drawn at y 73 and 88.
     */
    static int height() { return ForgeControls.settings.dungeonCompact ? 76 : 110; }

    static HudGeometry.Box bounds(int w, int h) {
        ForgeControls.Settings settings = ForgeControls.settings;
        return HudGeometry.box(w, h, 178, height(), settings.dungeonScale,
                settings.dungeonAnchor, settings.dungeonX, settings.dungeonY);
    }

    static void render(class_332 draw, class_310 client) { render(draw, client, false); }

    static void render(class_332 draw, class_310 client, boolean preview) {
        ForgeControls.Settings settings = ForgeControls.settings;
        // Layout uses an unscaled 178-wide space; translate and scale map it onto the box
        // HudGeometry computes from the anchor, offsets and scale settings.
        HudGeometry.Box box = bounds(draw.method_51421(), draw.method_51443());
        int w = 178, h = height();
        class_327 font = client.field_1772;
        draw.method_51448().pushMatrix();
        draw.method_51448().translate(box.x(), box.y());
        draw.method_51448().scale(box.scale(), box.scale());
        HudFrame.panel(draw, 0, 0, w, h);
        // The HUD callback returns early when current is null, so this placeholder shows only when
        // render is called directly.
        if (current == null) {
            draw.method_51433(font, "Dungeon tracker", 9, 10, 0xFFD7BD92, true);
            draw.method_51433(font, "Enter a dungeon for live goals", 9, 29, 0xFF93A4B7, false);
            // Popping here keeps the push above balanced on the early return.
            draw.method_51448().popMatrix(); return;
        }
        String title = text("name", 48);
        draw.method_51433(font, font.method_27523(title, w - 18), 9, 7, 0xFFE7D4A5, true);
        String room = text("room", 48);
        draw.method_51433(font, font.method_27523(room.isBlank() ? "Adventure in progress" : room, w - 18), 9, 19, 0xFF8F9CAF, false);
        draw.method_51433(font, font.method_27523(text("objective", 96), w - 18), 9, 33, 0xFFE0E5DB, true);

        // cleared is capped at total so the count and the bar never pass full.
        int total = number("rooms"), cleared = Math.min(total, number("cleared"));
        long remaining = -1, elapsed = 0;
        // remaining stays -1 when absent or unreadable, which picks the elapsed clock and the
        // Elapsed time label.
        try { remaining = current.get("remaining").getAsLong(); } catch (RuntimeException ignored) {}
        try { elapsed = current.get("elapsed").getAsLong(); } catch (RuntimeException ignored) {}
        String timer = clock(remaining >= 0 ? remaining : elapsed);
        draw.method_51433(font, "Rooms " + cleared + " / " + total, 9, 47, 0xFFAAB9C8, false);
        // The timer is right-aligned to the panel edge and takes the warning colour below 60
        // seconds remaining.
        draw.method_51433(font, timer, w - 9 - font.method_1727(timer), 47, remaining >= 0 && remaining < 60 ? 0xFFED916F : 0xFFD6BC8A, false);
        HudFrame.bar(draw, 9, 59, w - 18, 4, HudGeometry.fraction(cleared, total), 0xFF8BBC9F);
        if (!settings.dungeonCompact) {
            draw.method_51433(font, "Enemies " + number("enemies") + "   Secrets " + number("secrets"), 9, 73, 0xFF91A3B4, false);
            draw.method_51433(font, "Deaths " + number("deaths") + "   " + (remaining >= 0 ? "Time remaining" : "Elapsed time"), 9, 88, 0xFF91A3B4, false);
        }
        draw.method_51448().popMatrix();
    }
}
