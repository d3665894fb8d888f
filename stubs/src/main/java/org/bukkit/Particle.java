/* Stand-in for Bukkit's org.bukkit.Particle: the particles ForgeHUD names and their data types. */
package org.bukkit;

import org.bukkit.block.data.BlockData;

public enum Particle {
    BLOCK(BlockData.class), CLOUD(Void.class), DUST(DustOptions.class), DUST_COLOR_TRANSITION(DustTransition.class),
    ELECTRIC_SPARK(Void.class), END_ROD(Void.class), FLASH(Color.class), LARGE_SMOKE(Void.class), TOTEM_OF_UNDYING(Void.class);

    private final Class<?> data;
    Particle(Class<?> data) { this.data = data; }
    public Class<?> getDataType() { return data; }

    /** Particle data; the stand-in draws no particles, so it keeps none of it. */
    public static class DustOptions {
        public DustOptions(Color color, float size) {}
    }

    public static class DustTransition extends DustOptions {
        public DustTransition(Color from, Color to, float size) { super(from, size); }
    }
}
