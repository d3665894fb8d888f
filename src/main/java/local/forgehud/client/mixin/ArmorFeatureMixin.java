/*
 * Runs at the start of class_970.method_4169. It gets the model for the state and slot through
 * method_4172, passes the state to method_17087, then hands everything to ArmoryRenderer.render.
 * When that returns true, the rest of method_4169 is cancelled; otherwise it continues as usual.
 */
package local.forgehud.client.mixin;

import local.forgehud.client.ArmoryRenderer;

import net.minecraft.class_10034;
import net.minecraft.class_11659;
import net.minecraft.class_1304;
import net.minecraft.class_1799;
import net.minecraft.class_4587;
import net.minecraft.class_572;
import net.minecraft.class_970;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_970.class)
abstract class ArmorFeatureMixin {
	/**
	 * This body never runs; Mixin links calls to the target class's own method.
	 */
	@Shadow
	private class_572<class_10034> method_4172(class_10034 state, class_1304 slot) {
		throw new AssertionError();
	}

	@Inject(
		method = "method_4169",
		at = @At("HEAD"),
		cancellable = true
	)
	private void forgehud$armor(
		class_4587 matrices,
		class_11659 queue,
		class_1799 stack,
		class_1304 slot,
		int light,
		class_10034 state,
		CallbackInfo ci
	) {
		class_572<class_10034> model = method_4172(state, slot);
		// This preparation runs even when render returns false and the original method goes on.
		model.method_17087(state);
		if (ArmoryRenderer.render(matrices, queue, stack, slot, light, model)) ci.cancel();
	}
}
