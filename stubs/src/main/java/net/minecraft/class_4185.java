/*
 * Stand-in for Minecraft's ButtonWidget (class_4185) with its PressAction (class_4241) and Builder
 * (class_7840). The plain look is a grey box with a centred label; render and click are the host's
 * way in (hover follows the mouse; a left click inside an active button presses it). The Builder's
 * own bodies never run (the mod's GoldButton.Builder overrides them); it exists to be extended.
 */
package net.minecraft;

public class class_4185 {
    public static final class_7841 field_40754 = new class_7841() {};
    private final int x, y;
    public int field_22758, field_22759;
    public boolean field_22763 = true;
    private final class_2561 message;
    private final class_4241 action;
    private boolean hovered;

    protected class_4185(int x, int y, int width, int height, class_2561 message, class_4241 action, class_7841 narration) {
        this.x = x; this.y = y; field_22758 = width; field_22759 = height; this.message = message; this.action = action;
    }

    public int method_46426() { return x; }
    public int method_46427() { return y; }
    public boolean method_49606() { return hovered; }
    public boolean method_25370() { return false; }
    public class_2561 method_25369() { return message; }

    protected void method_75752(class_332 draw, int mouseX, int mouseY, float delta) {
        draw.method_25294(x, y, x + field_22758, y + field_22759, field_22763 ? (hovered ? 0xFF8A8A8A : 0xFF6F6F6F) : 0xFF3A3A3A);
        draw.method_27534(class_310.method_1551().field_1772, message, x + field_22758 / 2, y + (field_22759 - 8) / 2, 0xFFFFFFFF);
    }
    /** Never called by the stand-in; it exists to be overridden. */
    protected void method_75793(class_12225 consumer) {}

    public void render(class_332 draw, int mouseX, int mouseY, float delta) { hovered = inside(mouseX, mouseY); method_75752(draw, mouseX, mouseY, delta); }
    public boolean click(class_11909 click) {
        if (!field_22763 || click.method_74245() != 0 || !inside(click.comp_4798(), click.comp_4799())) return false;
        action.onPress(this);
        return true;
    }
    private boolean inside(double px, double py) { return px >= x && py >= y && px < x + field_22758 && py < y + field_22759; }

    @FunctionalInterface
    public interface class_4241 { void onPress(class_4185 button); }

    public static class class_7840 {
        public class_7840(class_2561 message, class_4241 action) {}
        public class_7840 method_46434(int x, int y, int width, int height) { return this; }
        public class_4185 method_46431() { throw new UnsupportedOperationException("stand-in: only overridden"); }
    }
}
