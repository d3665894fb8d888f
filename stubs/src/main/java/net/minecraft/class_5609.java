/* Stand-in for Minecraft's ModelData (class_5609): the root of a part tree being built. */
package net.minecraft;

public class class_5609 {
    private final class_5610 root = new class_5610(java.util.List.of(), class_5603.method_32091(0, 0, 0, 0, 0, 0));

    public class_5610 method_32111() { return root; }
}
