/* Stand-in for Minecraft's ClientPlayerEntity (class_746): the local player, by UUID. */
package net.minecraft;

import java.util.UUID;

public class class_746 {
    private final UUID id;

    public class_746(UUID id) { this.id = id; }
    public UUID method_5667() { return id; }
}
