/* Stand-in for Minecraft's EquippableComponent (class_10192): the slot and the equipment asset key. */
package net.minecraft;

import java.util.Optional;

public record class_10192(class_1304 comp_3174, Optional<class_5321<?>> comp_3176) {}
