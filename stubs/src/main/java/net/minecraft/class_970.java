/*
 * Stand-in for Minecraft's ArmorFeatureRenderer (class_970), the target of ForgeHUD's
 * ArmorFeatureMixin. render calls method_4169 for each worn armor piece; the plain vanilla path
 * submits the slot's armor to the queue (listed as "vanilla") only when the stack is equippable
 * in that slot with an equipment asset, as the real feature draws nothing otherwise. method_4172
 * is there for the mixin's @Shadow.
 */
package net.minecraft;

public class class_970 {
    private final class_572<class_10034> model = new class_572<>();

    public void render(class_4587 matrices, class_11659 queue, int light, class_10034 state) {
        state.equipment.forEach((slot, stack) -> method_4169(matrices, queue, stack, slot, light, state));
    }

    private void method_4169(class_4587 matrices, class_11659 queue, class_1799 stack, class_1304 slot, int light, class_10034 state) {
        class_10192 equippable = stack.method_58694(class_9334.field_54196);
        if (equippable != null && equippable.comp_3174() == slot && equippable.comp_3176().isPresent())
            queue.submitted.add("vanilla " + slot + " armor, glint=" + stack.method_7958());
    }

    private class_572<class_10034> method_4172(class_10034 state, class_1304 slot) { return model; }
}
