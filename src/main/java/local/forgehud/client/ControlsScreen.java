/*
 * Lets the player rebind the cast modifier, seven skill slots and the controls key, and links to
 * the layout, party and equipment screens. Clicking a binding stores its row in capture; the next
 * key press reaches method_25404, which writes it into ForgeControls.settings, checks the whole
 * set with ForgeControls.valid, and either reverts or saves. Each change ends by rebuilding the
 * widgets so labels show current values.
 */
package local.forgehud.client;

import net.minecraft.class_11908;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;
import org.lwjgl.glfw.GLFW;

final class ControlsScreen extends class_437 {
    // Index of the binding waiting for a key press, or -1 when none.
    int capture = -1;
    String notice = "Select a binding, then press a key. Escape cancels.";

    ControlsScreen() { super(class_2561.method_43470("ForgeHUD Controls")); }

    @Override protected void method_25426() {
        // Row spacing follows screen height within 8–19: at height 240, (240−155)/9 is 9, so rows
        // are 9 apart, buttons 8 tall and the footer at 30+81+4 = 115; at 480 it caps at 19 and
        // the footer sits at 205.
        int step = Math.min(19, Math.max(8, (field_22790 - 155) / 9));
        int footer = 30 + step * 9 + 4;
        for (int i = 0; i < 9; i++) {
            final int index = i;
            // Row 0 is the modifier, row 8 the menu key, and rows 1–7 map to skills[0]–skills[6];
            // set and method_25404 use the same mapping.
            int code = i == 0 ? ForgeControls.settings.modifier : i == 8 ? ForgeControls.settings.menu : ForgeControls.settings.skills[i - 1];
            method_37063(GoldButton.builder(class_2561.method_43470((i == 0 ? "Cast modifier" : i == 8 ? "Open controls" : "Skill slot " + i) + ": " + ForgeControls.keyName(code)), button -> { capture = index; notice = "Press the new key (Escape to cancel)"; })
                    .dimensions(field_22789 / 2 - 110, 30 + i * step, 220, Math.min(18, step - 1)).method_46431());
        }
        method_37063(GoldButton.builder(class_2561.method_43470("HUD size / layout"), button -> field_22787.method_1507(new PartyLayoutScreen()))
                .dimensions(field_22789 / 2 - 110, footer + 24, 105, 18).method_46431());
        // Closes this screen before sending the fparty command, and sends nothing when there is no
        // network handler.
        method_37063(GoldButton.builder(class_2561.method_43470("Party menu"), button -> { method_25419(); if (field_22787.method_1562() != null) field_22787.method_1562().method_45730("fparty"); })
                .dimensions(field_22789 / 2 + 5, footer + 24, 105, 18).method_46431());
        method_37063(GoldButton.builder(class_2561.method_43470("Equipment visuals"), button -> field_22787.method_1507(new EquipmentSettingsScreen()))
                .dimensions(field_22789 / 2 - 110, footer + 47, 220, 18).method_46431());
        method_37063(GoldButton.builder(class_2561.method_43470("Dungeon tracker: " + (ForgeControls.settings.dungeonHud ? "On" : "Off")), button -> {
            ForgeControls.settings.dungeonHud = !ForgeControls.settings.dungeonHud;
            ForgeControls.save();
            method_41843();
        }).dimensions(field_22789 / 2 - 110, footer + 70, 220, 18).method_46431());
        method_37063(GoldButton.builder(class_2561.method_43470("Reset defaults"), button -> {
            // Resetting replaces the whole settings object, so every binding and toggle returns to
            // the Settings defaults; resetHud then marks the layout as a fresh start does.
            ForgeControls.settings = new ForgeControls.Settings();
            ForgeControls.resetHud();
            ForgeControls.save();
            method_41843();
        }).dimensions(field_22789 / 2 - 110, footer, 105, 20).method_46431());
        method_37063(GoldButton.builder(class_2561.method_43470("Done"), button -> method_25419())
                .dimensions(field_22789 / 2 + 5, footer, 105, 20).method_46431());
    }

    @Override public boolean method_25404(class_11908 input) {
        int key = input.comp_4795();
        // With no pending capture, keys go to the normal screen handling.
        if (capture < 0) return super.method_25404(input);
        // Escape, which the notice refers to, ends capture without touching the binding.
        if (key == GLFW.GLFW_KEY_ESCAPE) { capture = -1; notice = "Binding unchanged."; return true; }
        ForgeControls.Settings settings = ForgeControls.settings;
        // The old key is kept so an invalid new one can be undone, leaving settings unchanged and
        // capture active for another try.
        int old = capture == 0 ? settings.modifier : capture == 8 ? settings.menu : settings.skills[capture - 1];
        set(capture, key);
        if (!ForgeControls.valid(settings)) { set(capture, old); notice = "Key already used or unsupported. Choose another key."; return true; }
        ForgeControls.save(); capture = -1;
        notice = "Saved. Hold your modifier and press a skill key.";
        method_41843();
        return true;
    }

    void set(int index, int key) {
        if (index == 0) ForgeControls.settings.modifier = key;
        else if (index == 8) ForgeControls.settings.menu = key;
        else ForgeControls.settings.skills[index - 1] = key;
    }

    @Override public void method_25394(class_332 draw, int mouseX, int mouseY, float delta) {
        draw.method_25294(0, 0, field_22789, field_22790, 0xEE100E16);
        draw.method_27534(field_22793, field_22785, field_22789 / 2, 12, 0xFFE6C080);
        super.method_25394(draw, mouseX, mouseY, delta);
        draw.method_25300(field_22793, notice, field_22789 / 2, field_22790 - 12, 0xFFC6BFB3);
    }

    /**
     * The translucent fill in method_25394 replaces the default background, and method_25421
     * returning false keeps the game from pausing while this screen is open.
     */
    @Override public void method_25420(class_332 draw, int mouseX, int mouseY, float delta) {}
    @Override public boolean method_25421() { return false; }
}
