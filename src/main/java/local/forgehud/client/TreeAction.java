/*
 * Defines the "forgehud:tree_action" payload, which carries a JSON string as raw UTF-8. The
 * encoder writes the bytes with no length prefix, and the decoder turns every remaining byte in
 * the buffer back into the string.
 */
package local.forgehud.client;

import java.nio.charset.StandardCharsets;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record TreeAction(String json) implements class_8710 {
    public static final class_8710.class_9154<TreeAction> ID = new class_8710.class_9154<>(class_2960.method_60655("forgehud", "tree_action"));
    public static final class_9139<class_9129, TreeAction> CODEC = class_8710.method_56484((payload, buffer) -> buffer.method_52983(payload.json().getBytes(StandardCharsets.UTF_8)), buffer -> new TreeAction(buffer.readCharSequence(buffer.readableBytes(), StandardCharsets.UTF_8).toString()));
    @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
}
