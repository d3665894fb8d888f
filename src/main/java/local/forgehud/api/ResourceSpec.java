package local.forgehud.api;

import org.bukkit.Color;

/** Describes a class's resource: name, color, and passive behavior. */
public record ResourceSpec(String name, String symbol, Color color, double max,
                           double regenPerSecond, double decayPerSecond,
                           boolean startFull, double gainOnHit) {}
