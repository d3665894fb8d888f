/*
 * Stand-in for Minecraft's RegistryByteBuf (class_9129): a growable byte buffer with a read and a
 * write index, as netty's ByteBuf behaves for the members used. bytes() is the written part.
 */
package net.minecraft;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Unlike Minecraft's RegistryByteBuf, which wraps a netty ByteBuf together with a registry
 * manager, this stub keeps its own byte array and holds no registries.
 */
public class class_9129 {
    private byte[] data;
    private int reader, writer;

    public class_9129() { data = new byte[32]; }
    public class_9129(byte[] bytes) { data = bytes.clone(); writer = bytes.length; }

    public class_9129 method_52997(int value) { return method_52983(new byte[] { (byte) value }); }
    public class_9129 method_52983(byte[] bytes) {
        if (writer + bytes.length > data.length) data = Arrays.copyOf(data, Math.max(data.length * 2, writer + bytes.length));
        System.arraycopy(bytes, 0, data, writer, bytes.length);
        writer += bytes.length;
        return this;
    }
    public int readableBytes() { return writer - reader; }
    public byte readByte() {
        if (reader >= writer) throw new IndexOutOfBoundsException("readerIndex(" + reader + ") + length(1) exceeds writerIndex(" + writer + ")");
        return data[reader++];
    }
    public short readUnsignedByte() { return (short) (readByte() & 0xFF); }
    public CharSequence readCharSequence(int length, Charset charset) {
        if (length < 0 || length > readableBytes()) throw new IndexOutOfBoundsException("length(" + length + ") exceeds readable bytes(" + readableBytes() + ")");
        String text = new String(data, reader, length, charset);
        reader += length;
        return text;
    }
    public byte[] bytes() { return Arrays.copyOfRange(data, reader, writer); }
}
