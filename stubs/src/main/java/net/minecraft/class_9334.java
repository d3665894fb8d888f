/*
 * Stand-in for Minecraft's DataComponentTypes (class_9334), its constants doubling as the
 * component types themselves: item model (field_54199) and equippable (field_54196).
 */
package net.minecraft;

public final class class_9334<T> {
    public static final class_9334<class_2960> field_54199 = new class_9334<>();
    public static final class_9334<class_10192> field_54196 = new class_9334<>();

    private class_9334() {}
}
