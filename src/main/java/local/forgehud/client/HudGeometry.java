/*
 * Pure size and placement math for the HUD panels. box scales an authored size, places it relative
 * to one of four corners and clamps it inside the viewport. offsetX and offsetY invert that
 * placement, turning a placed box back into stored offsets.
 */
package local.forgehud.client;

/** Pure layout mathematics for the HUD panels. */
final class HudGeometry {
	record Box(int x, int y, int width, int height, float scale) {
		boolean contains(double pixelX, double pixelY) {
			return pixelX >= x && pixelY >= y && pixelX < x + width && pixelY < y + height;
		}
	}

	static float scale(float requested) {
		// Non-finite input falls back to .85. A request of .3 becomes .5.
		return Float.isFinite(requested) ? Math.max(.50f, Math.min(1.50f, requested)) : .85f;
	}

	static double fraction(double value, double maximum) {
		// Non-finite values or a non-positive maximum give 0, so bars draw empty instead of using
		// NaN.
		if (!(Double.isFinite(value) && Double.isFinite(maximum)) || maximum <= 0) return 0;
		return Math.max(0, Math.min(1, value / maximum));
	}

	/** Resolve an anchor to the actual, pixel-aligned rectangle currently drawn. */
	static Box box(int viewportWidth, int viewportHeight, int authoredWidth, int authoredHeight, float requestedScale, int anchor, int offsetX, int offsetY) {
		float clamped = scale(requestedScale);
		// Caps the scale so the panel fits within a 4-pixel margin on each side. A 154-wide panel
		// in a 100-wide viewport is capped at 92/154.
		float renderCap = Math.min((float) Math.max(1, viewportWidth - 8) / authoredWidth,
			(float) Math.max(1, viewportHeight - 8) / authoredHeight);
		float s = Math.max(.01f, Math.min(clamped, renderCap));
		int width = Math.max(1, Math.round(authoredWidth * s));
		int height = Math.max(1, Math.round(authoredHeight * s));
		// Anchors 2 and 3 take x from the right edge; odd anchors take y from the bottom.
		int x = anchor >= 2 ? viewportWidth - offsetX - width : offsetX;
		int y = anchor % 2 == 1 ? viewportHeight - offsetY - height : offsetY;
		// Keeps a 4-pixel margin. When the panel is too large for the viewport, the coordinate
		// stays at 4.
		x = Math.max(4, Math.min(Math.max(4, viewportWidth - width - 4), x));
		y = Math.max(4, Math.min(Math.max(4, viewportHeight - height - 4), y));
		return new Box(x, y, width, height, s);
	}

	static int offsetX(int viewportWidth, Box box, int anchor) {
		// For right-side anchors the offset is measured from the right edge and floored at 4;
		// otherwise the box's own x is returned.
		return anchor >= 2 ? Math.max(4, viewportWidth - box.x() - box.width()) : box.x();
	}

	static int offsetY(int viewportHeight, Box box, int anchor) {
		return anchor % 2 == 1 ? Math.max(4, viewportHeight - box.y() - box.height()) : box.y();
	}
}
