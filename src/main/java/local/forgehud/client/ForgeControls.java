/*
 * Loads the user's key and HUD layout settings from a JSON file in the config directory and keeps
 * them in the shared static settings object, which the HUD classes read positions from. It also
 * registers the network payloads and event hooks, and routes raw key events either to the controls
 * screen or to cast requests sent to the server. onInitializeClient first initializes the HUD
 * modules. It then replaces the defaults only when the parsed file passes valid, resets layouts
 * older than version 2, and clamps every scale and anchor. The hello flag keeps casting and the
 * key-hint overlay off until a cast payload has gone out on the current connection, and consumed
 * remembers swallowed presses so their releases are swallowed too.
 */
package local.forgehud.client;

import com.google.gson.GsonBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;
import net.minecraft.class_3675;
import org.lwjgl.glfw.GLFW;

/** Client-only module/keybind customization for ForgeHUD. */
public final class ForgeControls implements ClientModInitializer {
	/**
	 * Gson reads and writes these fields directly. The initial values are what a missing or
	 * rejected file yields. Anchors follow HudGeometry.box: 2 and 3 measure X from the right edge,
	 * and odd values measure Y from the bottom.
	 */
	public static final class Settings {
		public int modifier = GLFW.GLFW_KEY_LEFT_ALT, menu = GLFW.GLFW_KEY_F8;
		/**
		 * There must be exactly seven cast keys, because valid rejects any other length. key sends
		 * slot i as cast i + 1, so slot 0 sends 1 and slot 6 sends 7.
		 */
		public int[] skills = { GLFW.GLFW_KEY_1, GLFW.GLFW_KEY_2, GLFW.GLFW_KEY_3, GLFW.GLFW_KEY_4, GLFW.GLFW_KEY_5, GLFW.GLFW_KEY_6, GLFW.GLFW_KEY_7 };
		public boolean showLabels = true;
		/**
		 * This defaults to 0, so the defaults and any file without this field pass through
		 * resetHud at startup and come out as 2.
		 */
		public int layoutVersion;
		public int partyX = 12, partyY = 70, partyAnchor = 1, dungeonX = 12, dungeonY = 38, dungeonAnchor = 2;
		public int selfX = 12, selfY = 10, selfAnchor = 1;
		public float partyScale = .80f, dungeonScale = .85f, selfScale = .85f;
		public boolean partyCompact = true, dungeonCompact = true, selfHud = true, detailedArmor = true, dungeonHud = true;
	}
	public static Settings settings = new Settings();
	static final Path FILE = FabricLoader.getInstance().getConfigDir().resolve("forgehud-controls.json");
	/**
	 * Set after the first cast payload is sent on a connection and cleared on disconnect, so each
	 * new connection sends it again.
	 */
	static boolean hello;
	/**
	 * Holds the key codes whose press was swallowed, so the matching release is swallowed as well.
	 * It is cleared on disconnect.
	 */
	static final Set<Integer> consumed = new HashSet<>();

	@Override
	public void onInitializeClient() {
		PartyHud.init();
		DungeonHud.init();
		SelfHud.init();
		ArmoryRenderer.init();
		try {
			if (Files.exists(FILE)) {
				Settings loaded = new GsonBuilder().create().fromJson(Files.readString(FILE), Settings.class);
				// A null or invalid result is dropped without a message and the defaults stay.
				// Read and parse exceptions fall to the catch below.
				if (valid(loaded)) settings = loaded;
			}
		} catch (Exception e) {
			System.err.println("ForgeHUD: invalid controls config, using defaults: " + e);
		}
		// Only the position, scale, compact and visibility fields are restored here. Keys,
		// showLabels and dungeonHud keep their loaded values.
		if (settings.layoutVersion < 2) {
			resetHud();
		}
		// Normalise every saved element independently.
		settings.partyScale = HudGeometry.scale(settings.partyScale);
		settings.dungeonScale = HudGeometry.scale(settings.dungeonScale);
		settings.selfScale = HudGeometry.scale(settings.selfScale);
		// floorMod keeps anchors in 0–3 even for negative values: -1 becomes 3 and 5 becomes 1.
		settings.partyAnchor = Math.floorMod(settings.partyAnchor, 4);
		settings.dungeonAnchor = Math.floorMod(settings.dungeonAnchor, 4);
		settings.selfAnchor = Math.floorMod(settings.selfAnchor, 4);
		PayloadTypeRegistry.playC2S().register(CastPayload.ID, CastPayload.CODEC);
		PayloadTypeRegistry.playC2S().register(TreeAction.ID, TreeAction.CODEC);
		PayloadTypeRegistry.playS2C().register(TreePayload.ID, TreePayload.CODEC);
		// Work is queued through execute. An already open TreeScreen is updated in place with the
		// new JSON; otherwise a new TreeScreen is opened with it.
		ClientPlayNetworking.registerGlobalReceiver(TreePayload.ID, (payload, context) -> context.client().execute(() -> {
			var screen = context.client().field_1755;
			if (screen instanceof TreeScreen tree) tree.update(payload.json());
			else context.client().method_1507(new TreeScreen(payload.json()));
		}));
		ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> { hello = false; consumed.clear(); });
		ClientTickEvents.END_CLIENT_TICK.register(client -> {
			// This is retried every tick until a connection exists and the server accepts the cast
			// channel. Against a server without that channel, hello stays false, so casting and
			// the overlay stay off.
			if (client.method_1562() != null && !hello && ClientPlayNetworking.canSend(CastPayload.ID)) {
				ClientPlayNetworking.send(new CastPayload(0)); // cast index 0 serves as the handshake
				hello = true;
			}
		});
		HudRenderCallback.EVENT.register((draw, tick) -> {
				class_310 c = class_310.method_1551();
				// The overlay also needs the skills flag from the latest party snapshot, so it
				// disappears when the server reports no skills.
				if (!hello || !PartyHud.skills || c.field_1724 == null || c.field_1690.field_1842) return;
				if (settings.showLabels && c.field_1755 == null) {
				// Joins the modifier's name with the seven cast key names. With the default digits
				// this reads as the modifier name followed by + 1 / 2 / 3 / 4 / 5 / 6 / 7.
				String text = keyName(settings.modifier) + " + " + String.join(" / ", Arrays.stream(settings.skills).mapToObj(ForgeControls::keyName).toList());
				// The hint is centered horizontally, 86 pixels above the bottom edge.
				draw.method_25300(c.field_1772, text, draw.method_51421() / 2, draw.method_51443() - 86, 0xFFD8B378);
			}
		});
	}

	static boolean valid(Settings s) {
		// Only the party scale is checked for finiteness here; the other scales are repaired later
		// by HudGeometry.scale.
		if (s == null || !Float.isFinite(s.partyScale) || s.skills == null || s.skills.length != 7) return false;
		// The set is seeded with modifier and menu, so a cast key equal to either one, or to an
		// earlier cast key, fails add and rejects the file.
		Set<Integer> keys = new HashSet<>(); keys.add(s.modifier); keys.add(s.menu);
		for (int k : s.skills) if (k < GLFW.GLFW_KEY_SPACE || k > GLFW.GLFW_KEY_LAST || !keys.add(k)) return false;
		// Modifier, menu and every cast key must be distinct.
		return s.modifier >= GLFW.GLFW_KEY_SPACE && s.modifier <= GLFW.GLFW_KEY_LAST && s.menu >= GLFW.GLFW_KEY_SPACE && s.menu <= GLFW.GLFW_KEY_LAST && s.modifier != s.menu;
	}
	static void resetHud() {
		// Restores the default HUD layout.
		Settings s = settings;
		// Marking version 2 means a saved file skips this reset on the next load. The values below
		// mirror the Settings field initializers and must change with them.
		s.layoutVersion = 2;
		s.partyX = 12; s.partyY = 70; s.partyAnchor = 1; s.partyScale = .80f; s.partyCompact = true;
		s.dungeonX = 12; s.dungeonY = 38; s.dungeonAnchor = 2; s.dungeonScale = .85f; s.dungeonCompact = true;
		s.selfX = 12; s.selfY = 10; s.selfAnchor = 1; s.selfScale = .85f; s.selfHud=true;
	}
	static void save() {
		// Pretty-printed JSON replaces the whole file. An I/O failure is rethrown as
		// IllegalStateException rather than ignored.
		try { Files.writeString(FILE, new GsonBuilder().setPrettyPrinting().create().toJson(settings)); } catch (Exception e) { throw new IllegalStateException("Cannot save ForgeHUD controls", e); }
	}
	static String keyName(int code) { return class_3675.class_307.field_1668.method_1447(code).method_27445().getString(); }

	/** Returns true when ForgeHUD consumes the key event. */
	public static boolean key(long window, int key, int action) {
		class_310 c = class_310.method_1551();
		// Events from any window other than the client's own pass through.
		if (window != c.method_22683().method_4490()) return false;
		// Remove a press even after another screen opens so its release still clears it.
		if (action == GLFW.GLFW_RELEASE) return consumed.remove(key);
		if (consumed.contains(key)) return true;
		// Nothing new is taken while a screen is open, with no player, or when method_1569 is
		// false.
		if (c.field_1755 != null || c.field_1724 == null || !c.method_1569()) return false;
		// The menu opens only on the initial press. Marking the key consumed keeps its release
		// from reaching the new screen.
		if (key == settings.menu && action == GLFW.GLFW_PRESS) { consumed.add(key); c.method_1507(new ControlsScreen()); return true; }
		// Casting needs the cast payload already sent, the channel open, and the modifier key
		// currently held on the client window.
		if (hello && ClientPlayNetworking.canSend(CastPayload.ID) && class_3675.method_15987(c.method_22683(), settings.modifier)) {
			// A matching key swallows both presses and repeats, but only a press sends. With the
			// defaults, modifier+3 matches slot 2 and sends CastPayload(3). Keys that match no
			// slot pass through.
			for (int i = 0; i < 7; i++) if (settings.skills[i] == key) {
				if (action == GLFW.GLFW_PRESS) { consumed.add(key); ClientPlayNetworking.send(new CastPayload(i + 1)); }
				return true;
			}
			return false;
		} else return false;
	}
}
