/* Stand-in for Minecraft's MatrixStack (class_4587): a stack of JOML 4x4 matrices. */
package net.minecraft;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix4f;

public class class_4587 {
    private final Deque<Matrix4f> stack = new ArrayDeque<>(java.util.List.of(new Matrix4f()));

    public void method_22903() { stack.push(new Matrix4f(stack.peek())); }
    public void method_22909() { stack.pop(); }
    public Matrix4f top() { return stack.peek(); }
}
