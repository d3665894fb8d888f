/* Stand-in for Minecraft's ClientPlayerEntity (class_746): the local player, by UUID and name. */
package net.minecraft;

import java.util.UUID;

public class class_746 {
    private final UUID id;
    public final String name;

    public class_746(UUID id, String name) { this.id = id; this.name = name; }
    public UUID method_5667() { return id; }
}
