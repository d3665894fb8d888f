/*
 * A button with a vertical gradient fill, a one-pixel outline and a centered label, whose colors
 * brighten whenever method_49606 or method_25370 is true. The nested Builder stores the bounds and
 * returns a GoldButton from method_46431, so code using the standard builder chain gets this style
 * instead of the default look.
 */
package local.forgehud.client;

import net.minecraft.class_12225;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;

/** A flat button with a gold outline. */
final class GoldButton extends class_4185 {
	GoldButton(int x, int y, int w, int h, class_2561 label, class_4185.class_4241 action) {
		super(x, y, w, h, label, action, field_40754);
	}

	public static Builder builder(class_2561 text, class_4185.class_4241 action) { return new Builder(text, action); }

	protected void method_75752(class_332 d, int mouseX, int mouseY, float delta) {
		boolean focus = method_49606() || method_25370();
		// The gradient runs from a state-dependent top color to a fixed dark bottom. The outline
		// and the text switch on the same focus flag.
		d.method_25296(method_46426(), method_46427(), method_46426() + field_22758, method_46427() + field_22759, focus ? 0xFF483326 : 0xFF2B2228, 0xFF15131B);
		d.method_73198(method_46426(), method_46427(), field_22758, field_22759, focus ? 0xFFEDC88A : 0xFF75563A);
		class_310 c = class_310.method_1551();
		// A text y of (height - 8) / 2 centers an 8-pixel line; a 20-high button puts the label at
		// y + 6.
		d.method_27534(c.field_1772, method_25369(), method_46426() + field_22758 / 2, method_46427() + (field_22759 - 8) / 2, focus ? 0xFFFFE5B3 : 0xFFC7B190);
	}
	/**
	 * Empty override, so this button adds nothing to the consumer.
	 */
	@Override protected void method_75793(class_12225 consumer) {}

	public static final class Builder extends class_4185.class_7840 {
		final class_2561 label; final class_4185.class_4241 callback;
		/**
		 * A button built without a dimensions call is 150 by 20 at 0,0.
		 */
		int x, y, w = 150, h = 20;
		Builder(class_2561 label, class_4185.class_4241 callback) { super(label, callback); this.label = label; this.callback = callback; }
		public Builder dimensions(int x, int y, int w, int h) { this.x=x; this.y=y; this.w=w; this.h=h; return this; }
		/**
		 * Sends the inherited bounds setter to dimensions so both paths fill the same fields that
		 * method_46431 reads.
		 */
		@Override public class_4185.class_7840 method_46434(int x, int y, int w, int h) { return dimensions(x, y, w, h); }
		@Override public class_4185 method_46431() { return new GoldButton(x, y, w, h, label, callback); }
	}
}
