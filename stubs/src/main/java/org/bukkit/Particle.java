/* Stand-in for Bukkit's org.bukkit.Particle: the particles ForgeHUD names and their data types. */
package org.bukkit;

import org.bukkit.block.data.BlockData;

public enum Particle {
    BLOCK(BlockData.class), CLOUD(Void.class), DUST(DustOptions.class), DUST_COLOR_TRANSITION(DustTransition.class),
    ELECTRIC_SPARK(Void.class), END_ROD(Void.class), FLASH(Color.class), LARGE_SMOKE(Void.class), TOTEM_OF_UNDYING(Void.class);

    private final Class<?> data;
    Particle(Class<?> data) { this.data = data; }
    public Class<?> getDataType() { return data; }

    public static class DustOptions {
        private final Color color; private final float size;
        public DustOptions(Color color, float size) { this.color = color; this.size = size; }
        public Color getColor() { return color; }
        public float getSize() { return size; }
    }

    public static class DustTransition extends DustOptions {
        private final Color to;
        public DustTransition(Color from, Color to, float size) { super(from, size); this.to = to; }
        public Color getToColor() { return to; }
    }
}
