/*
 * Offers a local toggle for the detailed armor that ArmoryRenderer checks, saved through
 * ForgeControls, two buttons that send armory effects chat commands, and a Back button to the
 * controls screen.
 */
package local.forgehud.client;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

final class EquipmentSettingsScreen extends class_437 {
    EquipmentSettingsScreen() { super(class_2561.method_43470("Equipment visuals")); }

    @Override protected void method_25426() {
        // Buttons form a 220-wide column centred horizontally, starting 45 pixels above the
        // vertical middle.
        int x = field_22789 / 2 - 110, y = field_22790 / 2 - 45;
        method_37063(GoldButton.builder(class_2561.method_43470("Detailed 3D armor: " + (ForgeControls.settings.detailedArmor ? "ON" : "OFF")), button -> {
            ForgeControls.settings.detailedArmor = !ForgeControls.settings.detailedArmor;
            // Rebuilding the widgets refreshes the ON/OFF label.
            ForgeControls.save(); method_41843();
        }).dimensions(x, y, 220, 20).method_46431());
        // These labels never change, since this screen keeps no record of the server-side choice;
        // nothing is sent without a network handler.
        method_37063(GoldButton.builder(class_2561.method_43470("Equipment particles ON"), button -> command("armory effects on"))
                .dimensions(x, y + 26, 220, 20).method_46431());
        method_37063(GoldButton.builder(class_2561.method_43470("Equipment particles OFF"), button -> command("armory effects off"))
                .dimensions(x, y + 52, 220, 20).method_46431());
        // Back opens a new ControlsScreen rather than returning to a stored parent.
        method_37063(GoldButton.builder(class_2561.method_43470("Back"), button -> field_22787.method_1507(new ControlsScreen()))
                .dimensions(x, y + 83, 220, 20).method_46431());
    }

    // Particle preference is stored server-side, so it is changed through a chat command.
    void command(String s) { if (field_22787.method_1562() != null) field_22787.method_1562().method_45730(s); }
    @Override public void method_25394(class_332 draw, int mouseX, int mouseY, float delta) {
        draw.method_25294(0, 0, field_22789, field_22790, 0xEE100E16);
        draw.method_27534(field_22793, field_22785, field_22789 / 2, 18, 0xFFE6C080);
        super.method_25394(draw, mouseX, mouseY, delta);
        draw.method_25300(field_22793, "Armor detail saves locally. Particle preference saves on this server.", field_22789 / 2, field_22790 - 20, 0xFFC6BFB3);
    }
    /**
     * No default background is drawn, and the game does not pause while this screen is open.
     */
    @Override public void method_25420(class_332 draw, int mouseX, int mouseY, float delta) {}
    @Override public boolean method_25421() { return false; }
}
