/* Stand-in for the render layer factory (class_12249) ArmoryRenderer takes its material from. */
package net.minecraft;

public final class class_12249 {
    public static class_1921 method_75966(class_2960 texture) { return new class_1921(texture); }
}
