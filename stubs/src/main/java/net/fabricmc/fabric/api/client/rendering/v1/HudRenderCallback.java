/* Stand-in for Fabric API's HudRenderCallback: called once per frame with the GUI draw context. */
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_332;
import net.minecraft.class_9779;

@FunctionalInterface
public interface HudRenderCallback {
    Event<HudRenderCallback> EVENT = new Event<>(listeners -> (draw, tick) -> listeners.forEach(l -> l.onHudRender(draw, tick)));

    void onHudRender(class_332 drawContext, class_9779 tickCounter);
}
