/*
 * Stand-in for Fabric API's PayloadTypeRegistry: the codec registered per channel ("ns:path"), one
 * registry per direction; a channel can be registered once.
 */
package net.fabricmc.fabric.api.networking.v1;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public final class PayloadTypeRegistry<B> {
    private static final PayloadTypeRegistry<class_9129> C2S = new PayloadTypeRegistry<>(), S2C = new PayloadTypeRegistry<>();
    private final Map<String, class_9139<? super B, ?>> codecs = new HashMap<>();

    public static PayloadTypeRegistry<class_9129> playC2S() { return C2S; }
    public static PayloadTypeRegistry<class_9129> playS2C() { return S2C; }

    public <T extends class_8710> void register(class_8710.class_9154<T> id, class_9139<? super B, T> codec) {
        if (codecs.putIfAbsent(id.id().toString(), codec) != null) throw new IllegalArgumentException("Packet type " + id.id() + " is already registered!");
    }
    /** Host side: the codec registered for a channel, or null. */
    public class_9139<? super B, ?> codec(String channel) { return codecs.get(channel); }
}
