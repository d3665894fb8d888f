/* Stand-in for Bukkit's org.bukkit.NamespacedKey: a namespace:key pair that is also an Adventure Key. */
package org.bukkit;

import java.util.Locale;
import net.kyori.adventure.key.Key;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;

public final class NamespacedKey implements Key {
    private final String namespace, key;
    /**
     * Bukkit checks both parts against its allowed characters and throws on invalid ones; this
     * stub accepts any strings.
     */
    public NamespacedKey(String namespace, String key) { this.namespace = namespace; this.key = key; }
    public NamespacedKey(Plugin plugin, String key) { this(plugin.getName().toLowerCase(Locale.ROOT), key.toLowerCase(Locale.ROOT)); }
    public String getKey() { return key; }
    @Override public @NotNull String namespace() { return namespace; }
    @Override public @NotNull String value() { return key; }
    @Override public @NotNull String asString() { return namespace + ":" + key; }
    @Override public boolean equals(Object o) { return o instanceof NamespacedKey k && k.namespace.equals(namespace) && k.key.equals(key); }
    @Override public int hashCode() { return asString().hashCode(); }
    @Override public String toString() { return asString(); }
}
