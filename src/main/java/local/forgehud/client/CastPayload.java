/*
 * Defines the forgehud:cast payload carrying one slot number; the codec writes a version byte of 1
 * followed by the slot, and the reader rejects any other version before it reads the slot.
 */
package local.forgehud.client;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record CastPayload(int slot) implements class_8710 {
    public static final class_8710.class_9154<CastPayload> ID =
            new class_8710.class_9154<>(class_2960.method_60655("forgehud", "cast"));
    // Wire format: protocol version byte, then the slot byte.
    public static final class_9139<class_9129, CastPayload> CODEC = class_8710.method_56484(
            (payload, buf) -> { buf.method_52997(1); buf.method_52997(payload.slot()); },
            buf -> {
                // Both bytes are read unsigned, so the slot arrives as 0–255.
                int version = buf.readUnsignedByte();
                if (version != 1) throw new IllegalArgumentException("Unsupported ForgeHUD protocol");
                return new CastPayload(buf.readUnsignedByte());
            });

    @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
}
