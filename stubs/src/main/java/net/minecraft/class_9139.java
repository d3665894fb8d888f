/* Stand-in for Minecraft's PacketCodec (class_9139) and the two halves method_56484 takes. */
package net.minecraft;

public interface class_9139<B, V> {
    V decode(B buf);
    void encode(B buf, V value);

    @FunctionalInterface interface Encoder<B, V> { void encode(V value, B buf); }
    @FunctionalInterface interface Decoder<B, V> { V decode(B buf); }
}
