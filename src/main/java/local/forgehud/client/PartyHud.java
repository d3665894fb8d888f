/*
 * Receives party snapshots from the server as JSON and keeps the latest member list, the party
 * total, the skills flag and a smoothed health fraction per member. It draws them as a scaled
 * panel at the position held in ForgeControls.settings. init registers the payload types and
 * greets the server once per connection with Hello. It also hooks the HUD render, which calls
 * render with preview false. With preview true, render also draws when there are no members or the
 * data is stale. Disconnect resets the list, the flags and the health cache.
 */
package local.forgehud.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_7532;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/** Party panel HUD fed by server snapshots, also drawn as a preview. */
final class PartyHud {
	record Snapshot(String json) implements class_8710 {
		static final class_8710.class_9154<Snapshot> ID = new class_8710.class_9154<>(class_2960.method_60655("forgehud", "party"));
		/**
		 * Encoding writes raw UTF-8 bytes with no length prefix. Decoding takes every remaining
		 * byte and refuses more than 16,384.
		 */
		static final class_9139<class_9129, Snapshot> CODEC = class_8710.method_56484((p, b) -> b.method_52983(p.json.getBytes(StandardCharsets.UTF_8)), b -> {
			if (b.readableBytes() > 16_384) throw new IllegalArgumentException("Party data too large");
			return new Snapshot(b.readCharSequence(b.readableBytes(), StandardCharsets.UTF_8).toString());
		});
		public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
	}
	record Hello() implements class_8710 {
		// Writes a single byte so the payload is never empty.
		static final class_8710.class_9154<Hello> ID = new class_8710.class_9154<>(class_2960.method_60655("forgehud", "party_hello"));
		/**
		 * The reader consumes that byte and discards it.
		 */
		static final class_9139<class_9129, Hello> CODEC = class_8710.method_56484((p, b) -> b.method_52997(1), b -> { b.readByte(); return new Hello(); });
		public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
	}

	static JsonArray members = new JsonArray();
	/**
	 * connected records that Hello was sent on this connection. skills mirrors the snapshot's
	 * optional flag and also gates the key hint drawn in ForgeControls.
	 */
	static boolean connected, skills;
	/**
	 * Wall-clock milliseconds of the last accepted snapshot. Live drawing stops 4 seconds after
	 * it.
	 */
	static long lastUpdate;
	static int total;
	/**
	 * The displayed health fraction per member id, eased toward the real value each frame.
	 */
	static final Map<String, Double> health = new HashMap<>();

	static void init() {
		PayloadTypeRegistry.playS2C().register(Snapshot.ID, Snapshot.CODEC);
		PayloadTypeRegistry.playC2S().register(Hello.ID, Hello.CODEC);
		ClientPlayNetworking.registerGlobalReceiver(Snapshot.ID, (p, ctx) -> ctx.client().execute(() -> {
			try {
				JsonObject j = JsonParser.parseString(p.json).getAsJsonObject();
				JsonArray next = j.getAsJsonArray("members");
				// A snapshot with more than 8 members is dropped before any state changes. Parse
				// and field errors are caught below and ignored.
				if (next.size() > 8) return;
				members = next; total = j.get("total").getAsInt(); skills = j.has("skills") && j.get("skills").getAsBoolean(); lastUpdate = System.currentTimeMillis();
				Set<String> ids = new HashSet<>();
				for (JsonElement e : members) ids.add(e.getAsJsonObject().get("id").getAsString());
				// Drops cached health for ids no longer listed, so a member who returns starts at
				// their true value.
				health.keySet().retainAll(ids);
			} catch (RuntimeException ignored) {}
		}));
		ClientPlayConnectionEvents.DISCONNECT.register((handler, c) -> { connected = false; skills = false; members = new JsonArray(); health.clear(); });
		ClientTickEvents.END_CLIENT_TICK.register(c -> {
			if (c.method_1562() != null && !connected && ClientPlayNetworking.canSend(Hello.ID)) {
				ClientPlayNetworking.send(new Hello()); connected = true;
			}
		});
		HudRenderCallback.EVENT.register((d, t) -> {
			class_310 c = class_310.method_1551();
			// The panel is not drawn while a screen is open or when there is no player.
			if (c.field_1724 == null || c.field_1690.field_1842 || c.field_1755 != null) return;
			render(d, false);
		});
	}

	/**
	 * 18 pixels of header plus one row per member, counting at least one row. Rows are 28 high
	 * when compact and 40 otherwise, so 3 compact members give 102.
	 */
	static int height() { return 18 + Math.max(1, members.size()) * (ForgeControls.settings.partyCompact ? 28 : 40); }
	/**
	 * 154 is the authored width, matching W in render.
	 */
	static HudGeometry.Box bounds(int viewportWidth, int viewportHeight) { ForgeControls.Settings s = ForgeControls.settings; return HudGeometry.box(viewportWidth, viewportHeight, 154, height(), s.partyScale, s.partyAnchor, s.partyX, s.partyY); }

	static void render(class_332 d, boolean preview) {
		// Live drawing needs at least one member and a snapshot newer than 4 seconds. Preview
		// skips both checks.
		class_310 c = class_310.method_1551(); ForgeControls.Settings s = ForgeControls.settings; if (!preview && (members.isEmpty() || System.currentTimeMillis() - lastUpdate > 4_000)) return;
		HudGeometry.Box b = bounds(d.method_51421(), d.method_51443());
		// Everything below is drawn in authored units inside a translated and scaled matrix. The
		// popMatrix at the end must stay paired with this push.
		int W = 154; d.method_51448().pushMatrix(); d.method_51448().translate(b.x(), b.y()); d.method_51448().scale(b.scale(), b.scale());
		var f = c.field_1772;
		d.method_51433(f, "FELLOWSHIP", 3, 1, 0xFFD7BD92, true); String count = members.size()+" / "+total;
		d.method_51433(f, count, W-3-f.method_1727(count), 1, 0xFFA2ABB8, false);
		int row=0, rowH = s.partyCompact ? 28 : 40;
		for (JsonElement el : members) {
			// Rows start at y 14 and step by rowH. Each member must carry id, online, down and
			// ready, and color gains a full alpha byte.
			JsonObject m=el.getAsJsonObject(); int top=14+row++*rowH; String id=m.get("id").getAsString(); boolean online=m.get("online").getAsBoolean(), down=m.get("down").getAsBoolean(), ready=m.get("ready").getAsBoolean(); int accent=0xFF000000|m.get("color").getAsInt();
			HudFrame.panel(d,0,top,W,rowH-2);
			// The avatar comes from the player list entry for the member's UUID. With no
			// connection or no entry, only the backing square is drawn.
			int avatar = s.partyCompact ? 18 : 25; var entry=c.method_1562()==null?null:c.method_1562().method_2871(UUID.fromString(id));
			d.method_25294(5,top+4,7+avatar,top+6+avatar,online?0xFF85744F:0xFF3B424B);
			if(entry!=null)class_7532.method_52722(d,entry.method_52810(),6,top+5,avatar);
			if(m.get("leader").getAsBoolean()) { d.method_25294(4,top+2,11,top+4,0xFFE6BF67); d.method_25294(4,top+1,6,top+5,0xFFE6BF67); d.method_25294(9,top+1,11,top+5,0xFFE6BF67); }
			// The label prefers Offline, then Down, then current health rounded up over the
			// maximum truncated. For example, hp 13.2 of 20.0 shows 14/20.
			int left=s.partyCompact?31:38; double maxHp=m.get("maxHp").getAsDouble(), hp=m.get("hp").getAsDouble(); String label=!online?"Offline":down?"Down":(int)Math.ceil(hp)+"/"+(int)maxHp;
			// The name is trimmed to the width left between the left column and the label, less 13
			// pixels.
			String name=f.method_27523(m.get("name").getAsString(),W-left-f.method_1727(label)-13); d.method_51433(f,name,left,top+4,online?0xFFE4E0D8:0xFF788597,true); d.method_51433(f,label,W-7-f.method_1727(label),top+4,down?0xFFE38491:0xFFABB8C9,false);
			// Each frame moves the shown value 18% of the remaining gap, so 1.0 easing toward 0.5
			// becomes 0.91. A new id starts at its target.
			double targetHp=HudGeometry.fraction(hp, maxHp), shown=health.getOrDefault(id,targetHp); shown += (targetHp-shown)*.18; health.put(id,shown);
			// The bar is empty while a member is offline or down. It turns red below 25% of the
			// real fraction, not the eased one.
			int barY=top+(s.partyCompact?15:26),barW=W-left-7; HudFrame.bar(d,left,barY,barW,6,online&&!down?shown:0,targetHp<.25?0xFFBC5063:0xFF6CB393);
			// The resource bar is drawn only when maxResource is positive.
			double maxRes=m.get("maxResource").getAsDouble(); if(maxRes>0)HudFrame.bar(d,left,barY+7,barW,3,online?HudGeometry.fraction(m.get("resource").getAsDouble(), maxRes):0,accent);
			// Detailed rows add the class, the level when positive, and a distance: -1 reads Other
			// world, 0 reads Nearby, and anything else reads as meters.
			if(!s.partyCompact){int distance=m.get("distance").getAsInt();String sub=!online?"Offline":down?"Down":distance==-1?"Other world":distance==0?"Nearby":distance+"m";String cls=m.get("class").getAsString();int lvl=m.get("level").getAsInt();d.method_51433(f,f.method_27523(cls+(lvl>0?" "+lvl:"")+" \u00B7 "+sub,barW),left,top+15,0xFF8796AB,false);}
			// A small marker at the right edge is lit green when ready and dim otherwise.
			d.method_25294(W-3,top+5,W-1,top+10,ready?0xFF8FE0AD:0xFF4C4537);
		}
		if(preview&&members.isEmpty())d.method_51433(f,"Join a party for live frames",6,26,0xFF9CADC3,false);
		d.method_51448().popMatrix();
	}
}
