/*
 * Static drawing helpers for the HUD panels. panel paints a translucent box with a top highlight,
 * a bottom shade, side rails and gold 8-pixel corner marks. bar paints a dark track with a colored
 * fill and a faint highlight on its top row.
 */
package local.forgehud.client;

import net.minecraft.class_332;

/** Shared frame and gauge primitives for the ForgeHUD panels. */
final class HudFrame {
	static void panel(class_332 d, int x, int y, int w, int h) {
		d.method_25294(x, y, x+w, y+h, 0xDF0C1119);
		d.method_25294(x+1, y+1, x+w-1, y+2, 0xFF5C503A); d.method_25294(x+1, y+h-2, x+w-1, y+h-1, 0xFF252C36);
		for (int rail : new int[]{x, x+w-1}) d.method_25294(rail, y+3, rail+1, y+h-3, 0xFF4C4537);
		int gold = 0xFFB79A60;
		d.method_25294(x,y,x+8,y+1,gold); d.method_25294(x,y,x+1,y+8,gold); d.method_25294(x+w-8,y,x+w,y+1,gold); d.method_25294(x+w-1,y,x+w,y+8,gold);
		d.method_25294(x,y+h-1,x+8,y+h,gold); d.method_25294(x+w-8,y+h-1,x+w,y+h,gold);
	}
	static void bar(class_332 d, int x, int y, int w, int h, double f, int color) {
		d.method_25294(x, y, x+w, y+h, 0xFF080C12);
		// The fill leaves a 1-pixel border, so w 100 with f 0.5 gives 49 pixels. f is clamped to
		// 0–1, and a zero fill draws no fill at all.
		int fill = (int) Math.round((w - 2) * Math.max(0, Math.min(1, f)));
		if (fill > 0) { d.method_25294(x+1, y+1, x+1+fill, y+h-1, color); d.method_25294(x+1, y+1, x+1+fill, y+2, 0x44FFFFFF); }
	}
}
