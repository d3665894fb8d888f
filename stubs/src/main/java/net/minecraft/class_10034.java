/* Stand-in for Minecraft's BipedEntityRenderState (class_10034): what a biped wears per slot. */
package net.minecraft;

import java.util.EnumMap;
import java.util.Map;

public class class_10034 {
    public final Map<class_1304, class_1799> equipment = new EnumMap<>(class_1304.class);
}
