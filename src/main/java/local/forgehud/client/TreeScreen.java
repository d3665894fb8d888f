/*
 * Shows a paged tree of investable nodes described by a JSON document. update() rebuilds the node
 * and icon maps from that JSON. Each node's page and slot become canvas coordinates in nx/ny,
 * which x/y then scale by zoom and shift by the pan offsets and canvasCenter. Drawing, hit testing
 * and input all share those coordinates. A left click on a node selects it and, when its "blocked"
 * text is empty, sends a "buy" action; a click elsewhere starts a drag that pans. Actions leave as
 * JSON strings in TreeAction payloads, and displayed state changes only when update() receives a
 * new document.
 */
package local.forgehud.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_11909;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_3675;
import net.minecraft.class_437;
import net.minecraft.class_5481;
import net.minecraft.class_9334;
import org.lwjgl.glfw.GLFW;

final class TreeScreen extends class_437 {
	/**
	 * The whole document; layout and drawing read "refundArmed", "pages", "color", "className",
	 * "level", "points" and "spent" from it directly, so those keys must be present.
	 */
	JsonObject data;
	/**
	 * Keyed by node id in document order, which fixes both draw order and hit priority: when tiles
	 * overlap, the first node listed wins. A duplicate id replaces the earlier node but keeps its
	 * original position.
	 */
	final Map<String, JsonObject> nodes = new LinkedHashMap<>();
	/**
	 * Built once per update so drawing reuses the same stacks every frame.
	 */
	final Map<String, class_1799> icons = new HashMap<>();
	double panX;
	/**
	 * The starting pan and zoom values are overwritten on the first method_25426 run, because
	 * layoutWidth starts at 0 and never matches a real width.
	 */
	double panY = 95.0;
	double zoom = 0.85;
	String selected;
	boolean dragging;
	/**
	 * Screen size at the last view reset; re-running method_25426 at an unchanged size keeps the
	 * user's pan and zoom.
	 */
	int layoutWidth;
	int layoutHeight;
	/**
	 * A quarter of the width, clamped to 86..148: width 480 gives 120, width 800 gives 148, width
	 * 300 gives 86.
	 */
	int sidebar() { return Math.min(148, Math.max(86, field_22789 / 4)); }
	/**
	 * Middle of the area right of the sidebar, plus 35*zoom; at width 800 and zoom 0.85 this is
	 * 148 + 326 + 29.75 = 503.75.
	 */
	double canvasCenter() { return sidebar() + (field_22789 - sidebar()) * 0.5 + 70.0 * 0.5 * zoom; }

	TreeScreen(String json) {
		super(class_2561.method_43470("Ascension"));
		update(json);
	}

	/**
	 * Parsing throws if the text is not a JSON object or has no "nodes" array, leaving the maps as
	 * they were.
	 */
	void update(String json) {
		data = JsonParser.parseString(json).getAsJsonObject();
		nodes.clear();
		icons.clear();
		for (JsonElement element : data.getAsJsonArray("nodes")) {
			JsonObject node = element.getAsJsonObject();
			nodes.put(str(node, "id"), node);
			class_1799 icon = new class_1799(class_1802.field_8407);
			// Each node gets its own stack with an identifier built from "forgehud" and the node's
			// "icon" string.
			icon.method_57379(class_9334.field_54199, class_2960.method_60655("forgehud", str(node, "icon")));
			icons.put(str(node, "id"), icon);
		}
		// Skipped while field_22787 is null, as it is during construction.
		if (field_22787 != null) method_41843();
	}

	@Override protected void method_25426() {
		if (field_22789 != layoutWidth || field_22790 != layoutHeight) {
			// Picks the largest zoom at which the tree fits, within 0.40..0.85; for 480x300,
			// (480-120-42)/350 = 0.909 and (300-128)/210 = 0.819, giving 0.819.
			zoom = Math.max(0.40, Math.min(0.85, Math.min((field_22789 - sidebar() - 42) / 350.0, (field_22790 - 128) / 210.0)));
			panX = 0;
			panY = 82.0;
			layoutWidth = field_22789;
			layoutHeight = field_22790;
		}
		// Page-button spacing is (height-105)/8, clamped to 12..24: height 300 gives 24, height
		// 200 gives 12.
		int buttonStep = Math.max(12, Math.min(24, (field_22790 - 105) / 8));
		// Both labels send the same "refund" action; the label follows refundArmed from the latest
		// document.
		method_37063(GoldButton.builder(class_2561.method_43470(data.get("refundArmed").getAsBoolean() ? "Confirm refund" : "Refund all"), b -> send("refund", null))
				.dimensions(field_22789 - 220, 12, 100, 20).method_46431());
		method_37063(GoldButton.builder(class_2561.method_43470("Done"), b -> method_25419())
				.dimensions(field_22789 - 110, 12, 98, 20).method_46431());
		for (int i = 0; i < data.getAsJsonArray("pages").size(); i++) {
			int page = i;
			String label = data.getAsJsonArray("pages").get(i).getAsString();
			method_37063(GoldButton.builder(class_2561.method_43470(field_22793.method_27523((i + 1) + "  " + label, sidebar() - 24)), b -> {
					// Puts the page's slot row 9..17, where ny equals page*300, at screen y 90;
					// for page 2 at zoom 0.8, panY becomes 90 - 480 = -390.
					panY = 90 - page * 300 * zoom; panX = 0;
				}).dimensions(10, 68 + i * buttonStep, sidebar() - 20, buttonStep - 2).method_46431());
		}
	}

	/**
	 * Both helpers require the key to be present with a matching value type; otherwise they throw.
	 */
	static String str(JsonObject object, String key) { return object.get(key).getAsString(); }
	static int num(JsonObject object, String key) { return object.get(key).getAsInt(); }
	/**
	 * Even pages shift left by 35 and odd pages right by 35; slot%9 gives columns 52 apart
	 * centered on column 4. Page 1, slot 11 gives 35 + (2-4)*52 = -69.
	 */
	double nx(JsonObject n) { int page = num(n, "page"); return (page % 2 == 0 ? -35 : 35) + ((num(n, "slot") % 9) - 4) * 52; }
	/**
	 * slot/9 gives the row, with row 1 at the page origin and rows 58 apart; page 2, slot 5 gives
	 * 600 - 58 = 542.
	 */
	double ny(JsonObject n) { return num(n, "page") * 300 + ((num(n, "slot") / 9) - 1) * 58; }
	int x(JsonObject n) { return (int) (canvasCenter() + panX + nx(n) * zoom); }
	int y(JsonObject n) { return (int) (panY + ny(n) * zoom); }

	/**
	 * The id is left out of the payload when null; nothing is sent when canSend is false.
	 */
	void send(String action, String id) {
		JsonObject payload = new JsonObject();
		payload.addProperty("action", action);
		if (id != null) payload.addProperty("id", id);
		if (ClientPlayNetworking.canSend(TreeAction.ID)) {
			ClientPlayNetworking.send(new TreeAction(payload.toString()));
		}
	}

	JsonObject hit(double mx, double my) {
		// Rejects points over the sidebar, the 55-pixel header or the 30-pixel footer, which are
		// the same bounds the canvas is drawn within.
		if (mx < sidebar() + 2 || my < 55 || my > field_22790 - 30) return null;
		// The test square has a half-width of 21*zoom, slightly wider than the 19*zoom tile.
		for (JsonObject node : nodes.values()) if (Math.abs(mx - x(node)) < 21 * zoom && Math.abs(my - y(node)) < 21 * zoom) return node;
		return null;
	}

	@Override public boolean method_25402(class_11909 click, boolean doubled) {
		double mx = click.comp_4798(), my = click.comp_4799(); int button = click.method_74245();
		// Buttons get the click first.
		if (super.method_25402(click, doubled)) return true;
		if (button == 0) {
			JsonObject node = hit(mx, my);
			// A blocked node is only selected; no purchase is sent.
			if (node != null) { selected = str(node, "id"); if (str(node, "blocked").isEmpty()) send("buy", selected); }
			else dragging = true;
			return true;
		}
		return false;
	}

	/**
	 * Any release ends a drag.
	 */
	@Override public boolean method_25406(class_11909 click) { dragging = false; return super.method_25406(click); }

	@Override public boolean method_25403(class_11909 click, double dx, double dy) {
		int button = click.method_74245();
		// Drag deltas move the pan one-to-one in screen pixels, whatever the zoom.
		if (dragging && button == 0) { panX += dx; panY += dy; return true; }
		return super.method_25403(click, dx, dy);
	}

	@Override public boolean method_25401(double mx, double my, double horizontal, double vertical) {
		if (class_3675.method_15987(field_22787.method_22683(), GLFW.GLFW_KEY_LEFT_CONTROL) || class_3675.method_15987(field_22787.method_22683(), GLFW.GLFW_KEY_RIGHT_CONTROL)) {
			// Each scroll unit changes zoom by 0.10, within 0.40..1.8, so manual zoom can exceed
			// the 0.85 cap used at layout.
			double old = zoom; zoom = Math.max(.40, Math.min(1.8, zoom + vertical * 0.10));
			// Rescales the distance from the pointer to the origin so the point under the pointer
			// stays put vertically; with my 200, panY 100 and zoom going from 0.8 to 0.9, panY
			// becomes 200 - 100*1.125 = 87.5.
			panY = my - (my - panY) * zoom / old; panX = mx - canvasCenter() - (mx - canvasCenter() - panX) * zoom / old;
		} else panY += vertical * 48.0;
		return true;
	}

	void line(class_332 graphics, int x0, int y0, int x1, int y1, int color) {
		// Steps along the longer axis, giving one stamp per pixel; integer division places the
		// points between the endpoints.
		int dx = x1 - x0, dy = y1 - y0, steps = Math.max(Math.abs(dx), Math.abs(dy));
		// A zero-length segment draws nothing.
		if (steps == 0) return;
		for (int i = 0; i <= steps; i++) {
			int px = x0 + dx * i / steps, py = y0 + dy * i / steps;
			graphics.method_25294(px - 1, py - 1, px + 1, py + 1, color);
		}
	}

	/**
	 * Left empty; the screen backdrop comes from the first rectangle in method_25394.
	 */
	@Override public void method_25420(class_332 graphics, int mx, int my, float partialTick) {}

	/**
	 * Order matters: canvas content is drawn between method_44379 and method_44380, then the
	 * header and footer are drawn over any overflow, then super, and the tooltip last so it sits
	 * on top.
	 */
	@Override public void method_25394(class_332 graphics, int mx, int my, float partialTick) {
		graphics.method_25294(0, 0, field_22789, field_22790, 0xFF0D0C12);
		graphics.method_25294(0, 0, sidebar(), field_22790, 0xFF171319);
		graphics.method_25294(sidebar(), 54, field_22789, field_22790 - 30, 0xFF111016);
		graphics.method_44379(sidebar() + 1, 55, field_22789, field_22790 - 30);
		// "color" is read as an RGB integer and made fully opaque.
		int accent = 0xFF000000 | data.get("color").getAsInt();
		// Always eight pages, so "pages" needs at least eight entries.
		for (int page = 0; page < 8; page++) {
			int cx = (int)(canvasCenter() + panX + (page % 2 == 0 ? -35 : 35) * zoom), cy = (int)(panY + page * 300 * zoom);
			// A zigzag connector from 215*zoom below one page's origin to 30 pixels above the next
			// page's origin on the opposite side.
			if (page < 7) line(graphics, cx, cy + (int)(215 * zoom), (int)(canvasCenter() + panX + (page % 2 == 0 ? 35 : -35) * zoom), (int)(panY + (page + 1) * 300 * zoom - 30), 0xFF674834);
			graphics.method_25300(field_22793, data.getAsJsonArray("pages").get(page).getAsString().toUpperCase(Locale.ROOT), cx, cy - (int)(32 * zoom), 0xFFBA9561);
		}
		for (JsonObject node : nodes.values()) for (JsonElement p : node.getAsJsonArray("requires")) {
			// Requirements naming unknown ids are skipped; an edge is gold once its parent has a
			// rank above zero.
			JsonObject parent = nodes.get(p.getAsString()); if (parent != null) line(graphics, x(parent), y(parent), x(node), y(node), num(parent, "rank") > 0 ? 0xFFC89858 : 0xFF4A3B3D);
		}
		for (JsonObject node : nodes.values()) {
			int cx = x(node), cy = y(node), radius = (int)(19 * zoom);
			// Tiles more than 40 pixels above or below the screen are skipped; there is no
			// horizontal culling.
			if (cy < -40 || cy > field_22790 + 40) continue;
			boolean unlocked = num(node, "rank") > 0, open = str(node, "blocked").isEmpty();
			// Unlocked takes priority over open (accent colour), which takes priority over locked
			// grey.
			int border = unlocked ? 0xFFE2B76E : open ? accent : 0xFF514550;
			graphics.method_25294(cx - radius - 2, cy - radius - 2, cx + radius + 2, cy + radius + 2, 0xFF292027);
			graphics.method_73198(cx - radius - 1, cy - radius - 1, radius * 2 + 2, radius * 2 + 2, border);
			graphics.method_25294(cx - radius, cy - radius, cx + radius, cy + radius, 0xFF19161E);
			graphics.method_51427(icons.get(str(node, "id")), cx - 8, cy - 12);
			graphics.method_25300(field_22793, num(node, "rank") + "/" + num(node, "max"), cx, cy + 7, unlocked ? 0xFFFFD986 : 0xFFB6AEB4);
			// Names appear only above zoom 0.65; a name longer than 20 characters is cut to 18
			// plus "..".
			if (zoom > .65) { String clipped = str(node, "name").length() > 20 ? str(node, "name").substring(0, 18) + ".." : str(node, "name"); graphics.method_25300(field_22793, clipped, cx, cy + radius + 4, unlocked ? 0xFFD9BE8D : 0xFF9B919C); }
		}
		graphics.method_44380();
		graphics.method_25294(0, 0, field_22789, 54, 0xFF19131B);
		graphics.method_25294(0, 53, field_22789, 54, 0xFF715030);
		graphics.method_25303(field_22793, data.get("className").getAsString().toUpperCase(Locale.ROOT) + " / ASCENSION", 12, 12, 0xFFEDCC91);
		graphics.method_25303(field_22793, "Level " + num(data, "level") + "    " + num(data, "points") + " POINTS AVAILABLE    " + num(data, "spent") + " invested", 12, 36, 0xFFC9B79B);
		graphics.method_25294(0, field_22790 - 30, field_22789, field_22790, 0xFF19131B);
		graphics.method_25300(field_22793, field_22789 < 600 ? "Drag / scroll | Ctrl+scroll zoom | Click to invest" : "Drag to explore  |  Scroll to move  |  Ctrl + scroll to zoom  |  Click a node to invest", field_22789 / 2, field_22790 - 19, 0xFFA69988);
		super.method_25394(graphics, mx, my, partialTick);
		JsonObject node = hit(mx, my);
		if (node != null) {
			List<class_2561> tip = new ArrayList<>();
			tip.add(class_2561.method_43470(str(node, "name")));
			// Wraps the description at 230 pixels and turns each wrapped line back into plain
			// text.
			tip.addAll(field_22793.method_1728(class_2561.method_43470(str(node, "description")), 230).stream().map(line -> class_2561.method_43470(ordered(line))).toList());
			// Health is shown as given; other effects are multiplied by 100 and shown as
			// percentages, so {"damage":0.05} reads "Per rank: +5.0% damage".
			for (Map.Entry<String, JsonElement> effect : node.getAsJsonObject("effects").entrySet()) tip.add(class_2561.method_43470(String.format(Locale.ROOT, "Per rank: +%.1f%s %s", effect.getValue().getAsDouble() * (effect.getKey().equals("health") ? 1 : 100), effect.getKey().equals("health") ? "" : "%", effect.getKey())));
			if (!str(node, "exclusive").isBlank()) tip.add(class_2561.method_43470("Choose one: " + str(node, "exclusive")));
			tip.add(class_2561.method_43470(str(node, "blocked").isEmpty() ? "Click to invest " + num(node, "cost") + " point(s)" : str(node, "blocked")));
			graphics.method_51434(field_22793, tip, mx, my);
		}
	}

	@Override public boolean method_25421() { return false; }
	/**
	 * Collects the code points in order and drops all style; returning true keeps the visit going.
	 */
	static String ordered(class_5481 text) {
		StringBuilder out = new StringBuilder();
		text.accept((index, style, codepoint) -> { out.appendCodePoint(codepoint); return true; });
		return out.toString();
	}
}
