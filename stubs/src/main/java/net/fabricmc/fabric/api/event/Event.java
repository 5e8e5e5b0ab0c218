// Stand-in for Fabric API's Event: listeners registered in order, called through one invoker.
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public final class Event<T> {
    private final List<T> listeners = new CopyOnWriteArrayList<>();
    private final T invoker;

    private Event(Function<List<T>, T> invoker) {
        this.invoker = invoker.apply(listeners);
    }

    /** An event whose invoker calls every listener registered, in order. */
    public static <T> Event<T> of(Function<List<T>, T> invoker) { return new Event<>(invoker); }

    public void register(T listener) { listeners.add(listener); }

    public T invoker() { return invoker; }
}
