/*
 * Passes the window, the input's comp_4795 and the action to ForgeControls.key at the start of
 * class_309.method_1466; a true result cancels the rest of that method, so the original handling
 * never sees the key.
 */
package local.forgehud.client.mixin;

import local.forgehud.client.ForgeControls;

import net.minecraft.class_11908;
import net.minecraft.class_309;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_309.class)
public abstract class KeyboardMixin {
	@Inject(method = "method_1466", at = @At("HEAD"), cancellable = true)
	private void forgehudKey(long window, int action, class_11908 input, CallbackInfo ci) {
		if (ForgeControls.key(window, input.comp_4795(), action)) ci.cancel();
	}
}
