/*
 * Stand-in for Minecraft's PlayerListEntry (class_640): one player in the tab list. Its skin
 * (method_52810) is just an id naming the player's UUID.
 */
package net.minecraft;

import java.util.UUID;

public class class_640 {
    public final UUID id;

    public class_640(UUID id) { this.id = id; }
    public class_2960 method_52810() { return class_2960.method_60655("minecraft", "skins/" + id); }
}
