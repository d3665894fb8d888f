/* Stand-in for Bukkit's org.bukkit.plugin.PluginManager: plugins by name, and event dispatch by
 * priority (LOWEST first, MONITOR last), skipping cancelled events for ignoreCancelled handlers. */
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

public class PluginManager {
    private record Handler(Class<? extends Event> type, Listener listener, EventPriority priority, boolean ignoreCancelled, EventExecutor executor, Plugin plugin) {}
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<Handler> handlers = new ArrayList<>();

    public void addPlugin(Plugin plugin) { plugins.put(plugin.getName(), plugin); }
    public Plugin getPlugin(String name) { return plugins.get(name); }
    public Plugin[] getPlugins() { return plugins.values().toArray(new Plugin[0]); }

    @SuppressWarnings("unchecked")
    public void registerEvents(Listener listener, Plugin plugin) {
        // Handlers are added even when the plugin is not enabled, while Bukkit throws for a
        // disabled plugin; the same holds for registerEvent.
        for (Class<?> c = listener.getClass(); c != null && c != Object.class; c = c.getSuperclass())
            for (Method m : c.getDeclaredMethods()) {
                EventHandler h = m.getAnnotation(EventHandler.class);
                if (h == null || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
                m.setAccessible(true);
                handlers.add(new Handler((Class<? extends Event>) m.getParameterTypes()[0], listener, h.priority(), h.ignoreCancelled(), (l, e) -> {
                    try { m.invoke(l, e); } catch (InvocationTargetException x) { throw x.getCause() instanceof Exception ex ? ex : new RuntimeException(x.getCause()); }
                }, plugin));
            }
    }
    public void registerEvent(Class<? extends Event> type, Listener listener, EventPriority priority, EventExecutor executor, Plugin plugin) { registerEvent(type, listener, priority, executor, plugin, false); }
    public void registerEvent(Class<? extends Event> type, Listener listener, EventPriority priority, EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {
        handlers.add(new Handler(type, listener, priority, ignoreCancelled, executor, plugin));
    }
    public void unregisterAll(Plugin plugin) { handlers.removeIf(h -> h.plugin == plugin); }
    /** Calls each handler whose event type the event is, in priority order; a handler that throws is logged. */
    public void callEvent(Event event) {
        List<Handler> list = new ArrayList<>(handlers);
        list.sort(Comparator.comparing(Handler::priority));
        // Handlers of a disabled plugin still run here, while Bukkit skips a registration whose
        // plugin is not enabled.
        for (Handler h : list) {
            if (!h.type.isInstance(event)) continue;
            if (h.ignoreCancelled && event instanceof Cancellable c && c.isCancelled()) continue;
            try { h.executor.execute(h.listener, event); }
            catch (Throwable e) { h.plugin.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to " + h.plugin.getName(), e); }
        }
    }
}
