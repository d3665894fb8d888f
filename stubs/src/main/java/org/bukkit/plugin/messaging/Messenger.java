/* Stand-in for Bukkit's org.bukkit.plugin.messaging.Messenger: channels registered per plugin. */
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
    private final Map<String, List<PluginMessageListener>> incoming = new LinkedHashMap<>();
    private final Set<String> outgoing = new HashSet<>();
    public void registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) { incoming.computeIfAbsent(channel, c -> new ArrayList<>()).add(listener); }
    public void registerOutgoingPluginChannel(Plugin plugin, String channel) { outgoing.add(channel); }
    public void unregisterIncomingPluginChannel(Plugin plugin) { incoming.clear(); }
    public void unregisterOutgoingPluginChannel(Plugin plugin) { outgoing.clear(); }
    public boolean isIncomingChannelRegistered(String channel) { return incoming.containsKey(channel); }
    public boolean isOutgoingChannelRegistered(String channel) { return outgoing.contains(channel); }
    /** A message from a player's client: each listener of that channel gets it. */
    public void dispatchIncomingMessage(Player player, String channel, byte[] message) {
        for (PluginMessageListener l : List.copyOf(incoming.getOrDefault(channel, List.of()))) l.onPluginMessageReceived(channel, player, message);
    }
}
