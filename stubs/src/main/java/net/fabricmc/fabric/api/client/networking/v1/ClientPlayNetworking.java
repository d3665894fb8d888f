/*
 * Stand-in for Fabric API's ClientPlayNetworking, over the client's connection (class_634): send
 * encodes a payload with its registered C2S codec and hands (channel "ns:path", bytes) to the
 * connection; canSend asks whether the server registered the channel; deliver (the host's way in)
 * decodes a server message with its registered S2C codec and runs the global receiver on the client
 * thread.
 */
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_310;
import net.minecraft.class_634;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public final class ClientPlayNetworking {
    private static final Map<class_8710.class_9154<?>, PlayPayloadHandler<?>> RECEIVERS = new HashMap<>();

    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> id, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(id, handler) == null;
    }

    public static boolean canSend(class_8710.class_9154<?> id) {
        class_634 connection = class_310.method_1551().method_1562();
        return connection != null && connection.channels.test(id.id().toString());
    }

    @SuppressWarnings("unchecked")
    public static void send(class_8710 payload) {
        class_634 connection = class_310.method_1551().method_1562();
        if (connection == null) throw new IllegalStateException("Cannot send payloads while not in game");
        String channel = payload.method_56479().id().toString();
        class_9139<class_9129, class_8710> codec = (class_9139<class_9129, class_8710>) PayloadTypeRegistry.playC2S().codec(channel);
        if (codec == null) throw new IllegalArgumentException("Payload type " + channel + " is not registered for C2S");
        class_9129 buf = new class_9129();
        codec.encode(buf, payload);
        connection.out.accept(channel, buf.bytes());
    }

    /** Host side: a plugin message from the server; false when no S2C codec or receiver takes the channel. */
    @SuppressWarnings("unchecked")
    public static boolean deliver(String channel, byte[] bytes) {
        class_9139<class_9129, ? extends class_8710> codec = (class_9139<class_9129, ? extends class_8710>) PayloadTypeRegistry.playS2C().codec(channel);
        if (codec == null) return false;
        class_8710 payload = codec.decode(new class_9129(bytes));
        PlayPayloadHandler<class_8710> handler = (PlayPayloadHandler<class_8710>) RECEIVERS.get(payload.method_56479());
        if (handler == null) return false;
        class_310 client = class_310.method_1551();
        client.execute(() -> handler.receive(payload, () -> client));
        return true;
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends class_8710> { void receive(T payload, Context context); }

    @FunctionalInterface
    public interface Context { class_310 client(); }
}
