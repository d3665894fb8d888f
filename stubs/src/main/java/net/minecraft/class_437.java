/*
 * Stand-in for Minecraft's Screen (class_437): a title, a size, and the buttons its init
 * (method_25426) adds. By default it renders a dim background and its buttons, hands a left click
 * to the button under it, closes on Escape (key 256) and does not take releases, drags or scrolls.
 * init, buttons and title are the host's way in.
 */
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_437 {
    public int field_22789, field_22790;
    protected class_310 field_22787;
    protected final class_327 field_22793 = class_310.method_1551().field_1772;
    protected final class_2561 field_22785;
    private final List<class_4185> children = new ArrayList<>();

    protected class_437(class_2561 title) { field_22785 = title; }

    /** Host side: the client opened this screen at this size. */
    public void init(class_310 client, int width, int height) { field_22787 = client; field_22789 = width; field_22790 = height; method_41843(); }
    public List<class_4185> buttons() { return List.copyOf(children); }
    public class_2561 title() { return field_22785; }

    protected void method_25426() {}
    protected void method_41843() { children.clear(); method_25426(); }
    protected <T extends class_4185> T method_37063(T child) { children.add(child); return child; }

    public void method_25394(class_332 draw, int mouseX, int mouseY, float delta) {
        method_25420(draw, mouseX, mouseY, delta);
        for (class_4185 child : buttons()) child.render(draw, mouseX, mouseY, delta);
    }
    public void method_25420(class_332 draw, int mouseX, int mouseY, float delta) { draw.method_25294(0, 0, field_22789, field_22790, 0xA0101010); }
    public boolean method_25421() { return true; }
    public void method_25419() { field_22787.method_1507(null); }

    public boolean method_25402(class_11909 click, boolean doubled) {
        for (class_4185 child : buttons()) if (child.click(click)) return true;
        return false;
    }
    public boolean method_25406(class_11909 click) { return false; }
    public boolean method_25403(class_11909 click, double dx, double dy) { return false; }
    public boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) { return false; }
    public boolean method_25404(class_11908 input) {
        if (input.comp_4795() != 256) return false;
        method_25419();
        return true;
    }
}
