/* Stand-in for Minecraft's Items (class_1802): only the item the client code names. */
package net.minecraft;

public final class class_1802 {
    public static final class_1792 field_8407 = new class_1792();
}
