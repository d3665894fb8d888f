/*
 * Stand-in for Minecraft's Keyboard (class_309), the target of ForgeHUD's KeyboardMixin.
 * method_1466 is the GLFW key callback: with a screen open, presses and repeats go to the screen's
 * method_25404; otherwise the game takes the key (F1, 290, toggles hudHidden). reached counts the
 * events whose body ran, so the host can tell the ones a mixin cancelled.
 */
package net.minecraft;

public class class_309 {
    private final class_310 client;
    public int reached;

    public class_309(class_310 client) { this.client = client; }

    public void method_1466(long window, int action, class_11908 input) {
        if (window != client.method_22683().method_4490()) return;
        reached++;
        if (client.field_1755 != null) { if (action != 0) client.field_1755.method_25404(input); }
        else if (action == 1 && input.comp_4795() == 290) client.field_1690.field_1842 = !client.field_1690.field_1842;
    }
}
