// Stand-in for the Simple Voice Chat mod's plugin loading and event bus, written for Hindsight's stand-in game.
// Not part of the real API: it loads plugins, keeps their listeners by event class and posts events to them.
package de.maxhenkel.voicechat;

import de.maxhenkel.voicechat.api.VoicechatApi;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.events.Event;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class StandinVoicechat implements VoicechatApi, EventRegistration {
    private record Listener<T extends Event>(Class<T> type, Consumer<T> action) {
        void offer(Event event) {
            if (type.isInstance(event)) action.accept(type.cast(event));
        }
    }

    private final List<Listener<?>> listeners = new CopyOnWriteArrayList<>();
    private final List<VoicechatPlugin> plugins = new CopyOnWriteArrayList<>();

    /** Starts a plugin: initialize, then registerEvents, as the voice chat mod does. */
    public void load(VoicechatPlugin plugin) {
        plugin.initialize(this);
        plugin.registerEvents(this);
        plugins.add(plugin);
    }


    @Override
    public <T extends Event> void registerEvent(Class<T> eventClass, Consumer<T> onEvent) {
        listeners.add(new Listener<>(eventClass, onEvent));
    }

    /**
     * Hands the event to every listener registered for its class or a supertype, in registration
     * order, until one cancels it. Returns true when it was cancelled.
     */
    public boolean post(Event event) {
        for (Listener<?> l : listeners) {
            l.offer(event);
            if (event.isCancelled()) return true;
        }
        return false;
    }
}
