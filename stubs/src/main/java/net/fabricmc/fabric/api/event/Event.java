/*
 * Stand-in for Fabric API's Event: a list of listeners; the invoker, made by the event's factory
 * from the listeners registered so far, calls every one of them in order.
 */
package net.fabricmc.fabric.api.event;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public final class Event<T> {
    private final List<T> listeners = new ArrayList<>();
    private final Function<List<T>, T> invoker;

    public Event(Function<List<T>, T> invoker) { this.invoker = invoker; }
    public void register(T listener) { listeners.add(listener); }
    public T invoker() { return invoker.apply(listeners); }
}
