/*
 * Defines the "forgehud:tree" payload, which carries a JSON string as raw UTF-8 with no length
 * prefix. The decoder reads all remaining bytes back into the string.
 */
package local.forgehud.client;

import java.nio.charset.StandardCharsets;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record TreePayload(String json) implements class_8710 {
    public static final class_8710.class_9154<TreePayload> ID = new class_8710.class_9154<>(class_2960.method_60655("forgehud", "tree"));
    public static final class_9139<class_9129, TreePayload> CODEC = class_8710.method_56484((payload, buffer) -> buffer.method_52983(payload.json().getBytes(StandardCharsets.UTF_8)), buffer -> {
        // The size check runs before decoding, so a payload over 32700 bytes fails with an
        // exception and no string is built.
        if (buffer.readableBytes() > 32700) throw new IllegalArgumentException("Tree too large");
        return new TreePayload(buffer.readCharSequence(buffer.readableBytes(), StandardCharsets.UTF_8).toString());
    });
    @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
}
