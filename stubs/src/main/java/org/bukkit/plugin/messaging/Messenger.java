/* Stand-in for Bukkit's org.bukkit.plugin.messaging.Messenger: channels registered per plugin; unregistering
 * takes away only that plugin's. */
package org.bukkit.plugin.messaging;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class Messenger {
    private record Incoming(Plugin plugin, PluginMessageListener listener) {}
    private final Map<String, List<Incoming>> incoming = new LinkedHashMap<>();
    private final Map<String, Set<Plugin>> outgoing = new LinkedHashMap<>();
    /**
     * Any channel string is accepted; Bukkit throws on an invalid or reserved name.
     */
    public void registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) { incoming.computeIfAbsent(channel, c -> new ArrayList<>()).add(new Incoming(plugin, listener)); }
    public void registerOutgoingPluginChannel(Plugin plugin, String channel) { outgoing.computeIfAbsent(channel, c -> new HashSet<>()).add(plugin); }
    public void unregisterIncomingPluginChannel(Plugin plugin) { incoming.values().forEach(l -> l.removeIf(i -> i.plugin == plugin)); incoming.values().removeIf(List::isEmpty); }
    public void unregisterOutgoingPluginChannel(Plugin plugin) { outgoing.values().forEach(s -> s.remove(plugin)); outgoing.values().removeIf(Set::isEmpty); }
    public boolean isIncomingChannelRegistered(String channel) { return incoming.containsKey(channel); }
    public boolean isOutgoingChannelRegistered(String channel) { return outgoing.containsKey(channel); }
    /** A message from a player's client: each listener of that channel gets it. */
    public void dispatchIncomingMessage(Player player, String channel, byte[] message) {
        // A throwing listener stops the loop here; Bukkit logs the error and continues.
        for (Incoming i : List.copyOf(incoming.getOrDefault(channel, List.of()))) i.listener.onPluginMessageReceived(channel, player, message);
    }
}
