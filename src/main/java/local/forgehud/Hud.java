/*
 * Builds one Adventure text component that draws a pixel HUD out of custom-font glyphs. The
 * constructor loads glyph characters, text widths and shift code points from glyphs.json. Each
 * render method then creates a Line and places glyphs at absolute x positions, emitting shift
 * characters to move its cursor. render draws the health and resource orbs, the skill bar, the
 * class pips, the party panel and a footer, while renderMini and renderBoss draw boss bars. The
 * tick counter drives every animation frame and blink.
 */
package local.forgehud;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import local.forgehud.api.BossDisplay;
import local.forgehud.api.Hero;
import local.forgehud.api.SkillDef;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.ShadowColor;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.GameMode;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;

/** The pixel HUD renderer. */
final class Hud {
	/**
	 * FONT carries every raw glyph and shift character; ALERT and MINI_LINE are the fonts for boss
	 * status lines, and DEFAULT is used for names and footers.
	 */
	static final Key FONT = Key.key("forgehud", "hud");
	static final Key ALERT = Key.key("forgehud", "boss_alert");
	static final Key MINI_LINE = Key.key("forgehud", "mini_cast");
	static final Key DEFAULT = Key.key("minecraft", "default");

	// Layout x offsets in pixels
	static final int MINI_X = -92, MINI_TRACK = -62, MINI_W = 150;
	static final int LEFT_ORB = -172, RIGHT_ORB = 124;
	/**
	 * Skill slot n sits at SLOT0 + SLOT_STEP * n, so slot 6 lands at -86 + 150 = 64.
	 */
	static final int PANEL_X = -106, SLOT0 = -86, SLOT_STEP = 25, MODE_X = 89;
	/**
	 * TRACK_W places boss markers along the track, while the boss fill glyphs are chosen from 108
	 * pixel steps.
	 */
	static final int TRACK_X = -108, TRACK_W = 216;

	/** A font character and its pixel width. */
	record Glyph(String ch, int width) {}

	/** A raw-component text line with cursor tracking. */
	final class Line {
		/**
		 * out collects every piece in order, and cursor is the x pixel where the next piece
		 * starts, measured from the line origin 0.
		 */
		final TextComponent.Builder out = Component.text();
		int cursor;

		/**
		 * Emits only the difference as shift characters, so moving from cursor 10 to x -5 appends
		 * shift(-15); a zero difference appends nothing.
		 */
		void move(int x) {
			int d = x - cursor;
			if (d == 0) return;
			out.append(raw(shift(d), null));
			cursor = x;
		}

		/**
		 * A null colour becomes white, and the shadow is removed so the glyph's drawn colour is
		 * not darkened.
		 */
		Component raw(String s, TextColor color) {
			return Component.text(s).font(FONT).color(color == null ? TextColor.color(0xFFFFFF) : color)
					.shadowColor(ShadowColor.none());
		}

		/**
		 * A key missing from glyphs is skipped without moving the cursor. Otherwise the cursor
		 * advances by the glyph width plus one pixel of spacing.
		 */
		void glyph(String key, int x, TextColor color) {
			Glyph g = glyphs.get(key);
			if (g == null) return;
			move(x);
			out.append(raw(g.ch(), color));
			cursor = x + g.width() + 1;
		}

		/** A centred number from digit glyphs {@code d_<family>_<char code>}. */
		void number(String family, String text, int center, TextColor color) {
			// Width assumes every digit glyph is 5 pixels plus a 1 pixel gap, minus the trailing
			// gap; "42" is 11 wide, so with centre 24 it starts at x 19. Characters without a
			// glyph are left out of the output but still counted in the width.
			int width = text.length() * 6 - 1;
			int x = center - width / 2;
			StringBuilder sb = new StringBuilder();
			for (char c : text.toCharArray()) {
				Glyph g = glyphs.get("d_" + family + "_" + (int) c);
				if (g != null) sb.append(g.ch());
			}
			move(x);
			out.append(raw(sb.toString(), color));
			cursor = x + width + 1;
		}

		/**
		 * Width comes from measure, which skips section-sign codes. Unlike glyph and number, no
		 * spacing pixel is added to the cursor afterward.
		 */
		void text(String legacy, Key font, int center, boolean shadow) {
			int width = measure(legacy);
			int x = center - width / 2;
			move(x);
			Component c = LegacyComponentSerializer.legacySection().deserialize(legacy).font(font);
			if (!shadow) c = c.shadowColor(ShadowColor.none());
			out.append(c);
			cursor = x + width;
		}

		/**
		 * Splits the distance into powers of two from 256 down to 1, with one character per step
		 * at base + exponent. For example, 37 = 32 + 4 + 1 gives the characters base+5, base+2,
		 * base+0. Distances above 511 repeat base+8, and the sign only selects which base is used.
		 */
		String shift(int px) {
			StringBuilder sb = new StringBuilder();
			int base = px < 0 ? neg : pos;
			int remaining = Math.abs(px);
			for (int i = 8; i >= 0; i--) {
				int step = 1 << i;
				while (remaining >= step) {
					sb.append((char) (base + i));
					remaining -= step;
				}
			}
			return sb.toString();
		}

		/**
		 * Moving back to 0 leaves the line's net advance at the origin once every piece has been
		 * appended.
		 */
		Component build() {
			move(0);
			return out.build();
		}
	}

	/**
	 * glyphs maps names to font characters, widths maps characters to text pixel widths for
	 * measure, and neg and pos are the first code points of the negative and positive shift runs.
	 */
	final Map<String, Glyph> glyphs = new HashMap<>();
	final Map<Character, Integer> widths = new HashMap<>();
	int neg, pos;

	/**
	 * Throws if glyphs.json is absent, since requireNonNull rejects a null stream. The file must
	 * hold the objects glyphs, widths and shift.
	 */
	Hud(ForgeCore core) {
		this.core = core;
		JsonObject data;
		try (InputStream in = Objects.requireNonNull(core.getResource("glyphs.json"))) {
			data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		for (var entry : data.getAsJsonObject("glyphs").entrySet()) {
			JsonObject g = entry.getValue().getAsJsonObject();
			glyphs.put(entry.getKey(), new Glyph(g.get("char").getAsString(), g.get("width").getAsInt()));
		}
		// Only the first character of each widths key is used.
		for (var entry : data.getAsJsonObject("widths").entrySet())
			widths.put(entry.getKey().charAt(0), entry.getValue().getAsInt());
		neg = data.getAsJsonObject("shift").get("neg").getAsInt();
		pos = data.getAsJsonObject("shift").get("pos").getAsInt();
	}

	boolean hasIcon(String icon) {
		return glyphs.containsKey("icon_" + icon);
	}

	final ForgeCore core;

	/**
	 * A section sign and the code after it add no width. Code l turns bold on, and colour codes
	 * and r turn it off; other format codes leave the bold state unchanged. Unknown characters
	 * count 6 pixels and bold adds 1, so "§lAB" with 5-pixel letters measures 12. A trailing lone
	 * section sign is counted as a character.
	 */
	int measure(String legacy) {
		int total = 0;
		boolean bold = false;
		for (int i = 0; i < legacy.length(); i++) {
			char c = legacy.charAt(i);
			if (c == '§' && i + 1 < legacy.length()) {
				char code = Character.toLowerCase(legacy.charAt(++i));
				if (code == 'l') bold = true;
				else if ("0123456789abcdefr".indexOf(code) >= 0) bold = false;
				continue;
			}
			total += widths.getOrDefault(c, 6) + (bold ? 1 : 0);
		}
		return total;
	}

	/** Replaces characters the font has no width for with ASCII stand-ins. */
	String asciiSafe(String s) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '§' && i + 1 < s.length()) {
				sb.append(c).append(s.charAt(++i));
				continue;
			}
			sb.append(widths.containsKey(c) ? c
					: switch (c) {
						case '·', '•' -> '*';
						case '×' -> 'x';
						case '–', '—' -> '-';
						default -> ' ';
					});
		}
		return sb.toString();
	}

	/**
	 * Uses the same power-of-two split and the same neg and pos bases as Line.shift.
	 */
	String shift(int px) {
		StringBuilder sb = new StringBuilder();
		int base = px < 0 ? neg : pos;
		int remaining = Math.abs(px);
		for (int i = 8; i >= 0; i--) {
			int step = 1 << i;
			while (remaining >= step) {
				sb.append((char) (base + i));
				remaining -= step;
			}
		}
		return sb.toString();
	}

	/**
	 * Copies only red, green and blue, so alpha is dropped.
	 */
	static TextColor tc(Color c) {
		return TextColor.color(c.getRed(), c.getGreen(), c.getBlue());
	}

	/**
	 * All five layers share x, so later glyphs draw over earlier ones: back, fill, glass, ring,
	 * then the number centred 24 pixels right. The clamped fraction is rounded up to 24 steps, so
	 * 0.5 picks fill_12 and any positive value shows at least 1. Negative numbers display as 0.
	 */
	void orb(Line line, int x, double fraction, Color fill, String ring, int number, int frame) {
		line.glyph("orb_back", x, null);
		int px = (int) Math.ceil(Math.max(0, Math.min(1, fraction)) * 24);
		if (px > 0) line.glyph("fill_" + px + "_" + frame, x, tc(fill));
		line.glyph("orb_glass", x, null);
		line.glyph(ring, x, null);
		line.number("orb", String.valueOf(Math.max(0, number)), x + 24, TextColor.color(0xFFFFFF));
	}

	/** Bar slot -> hotkey digit, skipping the held hotbar slot. */
	static int keyFor(int heldSlot, int slot) {
		int hotbar = slot < heldSlot ? slot : slot + 1;
		return hotbar > 8 ? -1 : hotbar + 1;
	}

	/**
	 * The ForgeClasses view is fetched only when there is no hero. frame cycles 0 to 2, advancing
	 * every 4 counts of tick. vanilla is true whenever the vitals module is absent or inactive for
	 * this player.
	 */
	Component render(Player player, Hero hero, int tick, String footer) {
		ForgeClassesBridge.View cls = hero == null && core.forgeClasses != null ? core.forgeClasses.view(player) : null;
		Line line = new Line();
		int frame = (tick / 4) % 3;
		boolean vanilla = core.vitals == null || !core.vitals.active(player);

		double max = Objects.requireNonNull(player.getAttribute(Attribute.MAX_HEALTH)).getValue();
		double hp = player.getHealth();
		double frac = hp / max;
		// Wither takes precedence over poison, and poison over freezing; otherwise the orb is red.
		Color hpColor = player.hasPotionEffect(PotionEffectType.WITHER) ? Color.fromRGB(60, 50, 50)
				: player.hasPotionEffect(PotionEffectType.POISON) ? Color.fromRGB(110, 200, 40)
				: player.getFreezeTicks() > 0 ? Color.fromRGB(150, 220, 255)
				: Color.fromRGB(235, 30, 50);
		if (vanilla) {
			// LEFT orb: health, with a blinking danger ring below 30%
			String ring = frac < 0.3 && ((tick / 6) % 2 == 0) ? "orb_ring_danger" : "orb_ring_health";
			// The orb fill uses health alone, while its number adds absorption rounded up.
			orb(line, LEFT_ORB, frac, hpColor, ring, (int) Math.ceil(hp + player.getAbsorptionAmount()), frame);
			// absorption bonus beside the health orb
			if (vanilla && player.getAbsorptionAmount() > 0)
				line.number("small", "+" + (int) Math.ceil(player.getAbsorptionAmount()),
						LEFT_ORB + 24, TextColor.color(0xFFD24A));
		}
		// the hunger orb only shows in survival and adventure
		boolean hungerShown = player.getGameMode() == GameMode.SURVIVAL || player.getGameMode() == GameMode.ADVENTURE;
		// Only a hero without a ForgeClasses view gets the panel. cls is always null when hero is
		// set.
		if (cls == null && hero != null) {
			// skill bar panel with XP bar and level
			line.glyph("sb_panel", PANEL_X, null);
			double fill = hero == null ? player.getExp()
					: hero.level >= core.talents.maxLevel() ? 1.0 : (double) hero.xp / core.talents.need(hero.level);
			// The XP bar has 43 steps: half progress gives xp_21. Reaching the talent max level
			// fills it completely.
			int xp = (int) Math.floor(43 * fill);
			if (xp > 0) line.glyph("xp_" + Math.min(43, xp), SLOT0, TextColor.color(0x7CFF4E));
			line.number("lvl", String.valueOf(Math.min(999, hero == null ? player.getLevel() : hero.level)),
					PANEL_X + 10, TextColor.color(0x9CFF6A));
		}
		if (hero != null) {
			if (vanilla) orb(line, RIGHT_ORB, hero.resource / hero.max(), hero.cls.resource().color(), "orb_ring_resource", (int) hero.resource, frame);

			// skill bar slots with hotkey numerals
			int held = player.getInventory().getHeldItemSlot();
			boolean skill = hero.skillMode;
			// Seven slots are drawn, and slots without a bar skill are left empty.
			for (int slot = 0; slot < 7; slot++) {
				SkillDef def = core.barSkill(hero, slot);
				if (def == null) continue;
				int sx = SLOT0 + SLOT_STEP * slot;
				if (hasIcon(def.icon())) line.glyph("icon_" + def.icon(), sx + 3, null);
				int cd = hero.remaining(def, tick);
				boolean ready = hero.resource >= core.cost(hero, def);
				// State order is cooldown first, then unaffordable cost, then the pulsing
				// ultimate, and finally the ready frame.
				if (cd > 0) {
					// Remaining cooldown maps to veils 1 to 8, so 30 of 60 ticks gives cd_4. The
					// floor of 1 keeps any active cooldown visible.
					int veil = Math.max(1, Math.min(8, (int) Math.ceil(8.0 * cd / core.cooldown(hero, def))));
					line.glyph("cd_" + veil, sx + 3, null);
					line.number("cd", secs(cd), sx + 11, TextColor.color(0xFFF1C4));
				} else if (!ready) {
					line.glyph("sb_veil", sx + 3, TextColor.color(0x2A3CFF));
				} else if (def.ultimate()) {
					line.glyph("sb_ult", sx, (tick / 5) % 2 == 0 ? TextColor.color(0xFFB640)
							: TextColor.color(0xFFE7A0));
				} else {
					line.glyph("sb_ready", sx, skill ? TextColor.color(0xFFFFFF) : TextColor.color(0xB08A4A));
				}
				// Players in core.controls.clients get keys 1 to 7 directly, and everyone else
				// gets hotbar keys from keyFor.
				int hotkey = core.controls.clients.contains(player.getUniqueId()) ? slot + 1 : keyFor(held, slot);
				if (hotkey > 0)
					line.number("key", String.valueOf(hotkey), sx + 4, skill ? TextColor.color(0xFFE14A)
							: TextColor.color(0x8A8290));
			}
			// skill-mode indicator on the row's edge
			line.glyph(skill ? "mode_on" : "mode_off", MODE_X, null);

			// class pips along an arc beside the right orb
			int pips = hero.cls.pips(hero);
			if (vanilla && pips >= 0) {
				int count = hero.cls.pipMax();
				for (int i = 0; i < count; i++) {
					// Pips are spread evenly from 145 degrees down to 35 degrees on a 31-pixel
					// arc, and a single pip sits at 145. With three pips the middle one at 90
					// degrees gets x 145 and y 52.
					double centerRad = Math.toRadians(145 - (count == 1 ? 0 : 110.0 * i / (count - 1)));
					int x = (int) Math.round(148 + 31 * Math.cos(centerRad)) - 3;
					int rawY = (int) Math.round(24 + 31 * Math.sin(centerRad) - 3.5);
					// y is rounded down to an even value and clamped to 44 to 60 to pick a glyph
					// that exists per row, such as pip_on_52.
					int y = rawY - rawY % 2;
					line.glyph((i < pips ? "pip_on_" : "pip_off_") + Math.max(44, Math.min(60, y)), x,
							i < pips ? tc(pips >= count ? Color.fromRGB(255, 60, 60) : hero.cls.pipColor()) : null);
				}
			}
		} else if (cls != null) {
			// resource orb coloured by the ForgeClasses resource type
			Color accent = switch (cls.resourceType()) {
				case "RAGE", "HEAT" -> Color.fromRGB(245, 75, 35);
				case "ENERGY", "FOCUS" -> Color.fromRGB(90, 220, 110);
				case "HOLY_POWER", "CHARGES" -> Color.fromRGB(255, 215, 70);
				case "SHADOW_ESSENCE", "COMBO_POINTS" -> Color.fromRGB(175, 90, 255);
				// Resource types not listed fall back to blue.
				default -> Color.fromRGB(70, 160, 255);
			};
			if (vanilla) orb(line, RIGHT_ORB, cls.resource() / cls.max(), accent, "orb_ring_resource", (int) cls.resource(), frame);
			// The class line becomes the footer only when the caller passed none.
			if (footer == null || footer.isEmpty()) footer = cls.line();
		} else if (hungerShown && vanilla) {
			// Food runs from 0 to 20, so a level of 10 half-fills the orb.
			orb(line, RIGHT_ORB, player.getFoodLevel() / 20.0, Color.fromRGB(230, 150, 40), "orb_ring_resource", player.getFoodLevel(), frame);
		}

		// top-left party panel, unless the party bridge owns it
		if (core.parties.visible(player) && !core.partyBridge.active(player)) {
			var view = core.parties.view(player);
			if (view != null) {
				int row = 0;
				int panelX = core.getConfig().getInt("party.hud.x", -138);
				List<UUID> members = core.parties.displayMembers(player, view);
				for (UUID id : members) {
					// Rows count down, so with three members the first uses frame 2 and the last
					// frame 0; the index also selects the row's frame, bar glyphs and fonts.
					int frameIndex = members.size() - 1 - row;
					line.glyph("party_frame_" + frameIndex, panelX - 76, null);
					Player member = Bukkit.getPlayer(id);
					// The health bar has 30 steps, and the maximum is floored at 1 to avoid
					// dividing by zero. Offline members show no fill, and fewer than 9 steps turn
					// it red.
					int filled = member == null ? 0 : (int) Math.ceil(30
							* Math.min(1, member.getHealth() / Math.max(1, core.maxHealth(member))));
					if (filled > 0)
						line.glyph("party_hp_" + frameIndex + "_" + filled, panelX - 70,
								TextColor.color(filled < 9 ? 0xED6370 : 0x79DFA4));
					// The leader is marked with a gold asterisk, and ready members get a green
					// plus.
					String name = (id.equals(view.leader()) ? "§6* " : "§f") + core.parties.name(id)
							+ (core.parties.isReady(view, id) ? " §a+" : "");
					line.text(core.hud.asciiSafe(name), Key.key("forgehud", "party_name_" + frameIndex), panelX, true);
					// Checks run in order: offline, dead, another world, and only then health and
					// distance.
					String vitals = member == null ? "§8Offline"
							: member.isDead() ? "§cDown"
							: !member.getWorld().equals(player.getWorld()) ? "§8Other world"
							: "§7" + (int) member.getHealth() + " / " + (int) core.maxHealth(member)
							+ " HP  ·  " + (int) member.getLocation().distance(player.getLocation()) + "m";
					line.text(core.hud.asciiSafe(vitals), Key.key("forgehud", "party_vitals_" + frameIndex), panelX, true);
					row++;
				}
			}
		}

		// footer line
		if (footer != null && !footer.isEmpty()) line.text(footer, DEFAULT, 0, true);

		return line.build();
	}

	/**
	 * At one second or more the value is rounded up, so 45 ticks shows "3". Below one second a
	 * decimal is shown, so 10 ticks shows "0.5". Locale.ROOT keeps the decimal point a dot.
	 */
	static String secs(int ticks) {
		double s = ticks / 20.0;
		return s >= 1 ? String.valueOf((int) Math.ceil(s)) : String.format(Locale.ROOT, "%.1f", s);
	}

	Component renderMini(BossDisplay boss, int tick) {
		Line line = new Line();
		// Two fill frames alternate every 5 counts, and max is floored at 1 so the fractions below
		// never divide by zero.
		int frame = (tick / 5) % 2;
		double max = Math.max(1, boss.max);
		// frame glow, optionally pulsing
		if (boss.glow != null && (!boss.pulse || (tick / 8) % 2 == 0)) {
			line.glyph("mini_glow_l", MINI_X - 4, tc(boss.glow));
			line.glyph("mini_glow_r", 0, tc(boss.glow));
		}
		line.glyph("mini_frame_l", MINI_X, null);
		line.glyph("mini_frame_r", 0, null);
		// crest, falling back to the skull
		line.glyph("mini_crest_" + (glyphs.containsKey("mini_crest_" + boss.crest) ? boss.crest : "skull"), MINI_X + 3, null);
		// The trail is drawn only when it exceeds health, in a pale colour beneath the coloured
		// fill. With 75 steps, trail 0.6 and health 0.4 draw 45 and 30.
		int trailPx = (int) Math.ceil(Math.max(0, Math.min(1, boss.trail / max)) * 75);
		int fillPx = (int) Math.ceil(Math.max(0, Math.min(1, boss.health / max)) * 75);
		if (trailPx > fillPx) line.glyph("mini_fill_" + trailPx + "_" + frame, MINI_TRACK, TextColor.color(0xFFF2D8));
		if (fillPx > 0) line.glyph("mini_fill_" + fillPx + "_" + frame, MINI_TRACK, tc(boss.color));
		if (boss.shielded) line.glyph("mini_shield", MINI_TRACK, TextColor.color((tick / 6) % 2 == 0 ? 0x7FF3FF : 0xC8FBFF));
		for (double marker : boss.markers) {
			// Only markers strictly between 0 and 1 are drawn, shifted 1 pixel left. A marker dims
			// once health is at or below its threshold.
			if (marker > 0 && marker < 1)
				line.glyph("mini_marker", MINI_TRACK + (int) Math.round(MINI_W * marker) - 1,
						marker * max >= boss.health ? TextColor.color(0x6B5A3A) : TextColor.color(0xFFECC0));
		}
		// cast ribbon over poise; the poise bar shares the line when no cast runs
		if (boss.castName != null) {
			int castPx = (int) Math.ceil(Math.max(0, Math.min(1, boss.cast)) * 50);
			if (castPx > 0) line.glyph("mini_cast_" + castPx, MINI_TRACK, tc(boss.castColor));
		} else if (boss.poiseMax > 0 && boss.poise > 0) {
			// Any positive poise shows at least 1 of the 50 steps.
			int poise = Math.max(1, (int) Math.ceil(Math.min(1, boss.poise / boss.poiseMax) * 50));
			line.glyph("mini_cast_" + poise, MINI_TRACK, boss.staggered
					? TextColor.color((tick / 3) % 2 == 0 ? 0xFFFFFF : 0xFFD24A)
					: TextColor.color(0x8A6A34));
		}
		// health percent
		String pct = Math.max(0, (int) Math.ceil(boss.health / max * 100)) + "%";
		// The percent is drawn inline like Line.number with the mini digit family, centred at x
		// 76.
		int pctWidth = pct.length() * 6 - 1;
		int pctX = 76 - pctWidth / 2;
		StringBuilder pctBuilder = new StringBuilder();
		for (char c : pct.toCharArray()) {
			Glyph digit = glyphs.get("d_mini_" + (int) c);
			if (digit != null) pctBuilder.append(digit.ch());
		}
		line.move(pctX);
		line.out.append(line.raw(pctBuilder.toString(), TextColor.color(0xFFFFFF)));
		line.cursor = pctX + pctWidth + 1;
		// bold name with subtitle, then the cast, alert or status line
		line.text(asciiSafe("§f§l" + boss.name
						+ (boss.subtitle != null && !boss.subtitle.isEmpty() ? " §7" + boss.subtitle : "")),
				DEFAULT, -4, true);
		// A running cast name wins, then the alert while alertUntil is still ahead of tick, then the
		// plain status.
		String status = boss.castName != null ? "§e" + boss.castName
				: boss.alertUntil > tick ? boss.alert : boss.status;
		if (status != null && !status.isEmpty())
			line.text(asciiSafe(status), MINI_LINE, 0, true);
		return line.build();
	}

	Component renderBoss(BossDisplay boss, int tick) {
		Line line = new Line();
		int frame = (tick / 5) % 2;
		double max = Math.max(1, boss.max);
		// frame glow, optionally pulsing
		if (boss.glow != null && (!boss.pulse || (tick / 8) % 2 == 0)) {
			line.glyph("boss_glow_l", -144, tc(boss.glow));
			line.glyph("boss_glow_r", 0, tc(boss.glow));
		}
		line.glyph("boss_frame_l", -140, null);
		line.glyph("boss_frame_r", 0, null);
		// The boss track uses 108 fill steps and 54 poise steps, drawn in the same layer order as
		// the mini bar.
		int trailPx = (int) Math.ceil(Math.max(0, Math.min(1, boss.trail / max)) * 108);
		int fillPx = (int) Math.ceil(Math.max(0, Math.min(1, boss.health / max)) * 108);
		if (trailPx > fillPx) line.glyph("boss_fill_" + trailPx + "_" + frame, TRACK_X, TextColor.color(0xFFF2D8));
		if (fillPx > 0) line.glyph("boss_fill_" + fillPx + "_" + frame, TRACK_X, tc(boss.color));
		if (boss.shielded) line.glyph("boss_shield", TRACK_X, TextColor.color((tick / 6) % 2 == 0 ? 0x7FF3FF : 0xC8FBFF));
		for (double marker : boss.markers) {
			if (marker > 0 && marker < 1)
				line.glyph("boss_marker", TRACK_X + (int) Math.round(TRACK_W * marker) - 1,
						marker * max >= boss.health ? TextColor.color(0x6B5A3A) : TextColor.color(0xFFECC0));
		}
		// poise bar, flashing while staggered
		if (boss.poiseMax > 0 && boss.poise > 0) {
			int poise = Math.max(1, (int) Math.ceil(Math.min(1, boss.poise / boss.poiseMax) * 54));
			line.glyph("boss_poise_" + poise, TRACK_X, boss.staggered
					? TextColor.color((tick / 3) % 2 == 0 ? 0xFFFFFF : 0xFFD24A)
					: TextColor.color(0xE8A93A));
		}
		// cast progress drawn over the poise line
		if (boss.castName != null && boss.cast > 0)
			line.glyph("boss_poise_" + Math.max(1, (int) Math.ceil(Math.min(1, boss.cast) * 54)),
					TRACK_X, tc(boss.castColor));
		// health percent
		line.number("boss", Math.max(0, (int) Math.ceil(boss.health / max * 100)) + "%", 0, TextColor.color(0xFFFFFF));
		// name and subtitle
		line.text("§f§l" + boss.name
				+ (boss.subtitle != null && !boss.subtitle.isEmpty() ? "  §7" + boss.subtitle : ""), DEFAULT, 10, true);
		String status = boss.alertUntil > tick ? boss.alert : boss.status;
		if (status != null && !status.isEmpty()) line.text(asciiSafe(status), ALERT, 0, true);
		return line.build();
	}
}
