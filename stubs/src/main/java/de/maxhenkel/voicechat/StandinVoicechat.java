// Stand-in for the Simple Voice Chat mod's plugin loading and event bus, written for Hindsight's stand-in game.
// Not part of the real API: it loads plugins, keeps their listeners by event class and posts events to them.
package de.maxhenkel.voicechat;

import de.maxhenkel.voicechat.api.Position;
import de.maxhenkel.voicechat.api.VoicechatApi;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.events.ClientReceiveSoundEvent;
import de.maxhenkel.voicechat.api.events.ClientSoundEvent;
import de.maxhenkel.voicechat.api.events.Event;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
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

    public List<VoicechatPlugin> plugins() { return new ArrayList<>(plugins); }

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

    public static ClientReceiveSoundEvent.EntitySound entitySound(UUID id, float distance, boolean whispering, short[] audio) {
        return new EntitySoundImpl(id, audio, whispering, distance);
    }

    public static ClientReceiveSoundEvent.LocationalSound locationalSound(UUID id, double x, double y, double z, float distance,
            short[] audio) {
        return new LocationalSoundImpl(id, audio, position(x, y, z), distance);
    }

    public static ClientReceiveSoundEvent.StaticSound staticSound(UUID id, short[] audio) {
        return new StaticSoundImpl(id, audio);
    }

    /** The local player's own voice. */
    public static ClientSoundEvent ownSound(boolean whispering, short[] audio) {
        return new OwnSoundImpl(audio, whispering);
    }

    public static Position position(double x, double y, double z) { return new Pos(x, y, z); }

    private record Pos(double x, double y, double z) implements Position {
        @Override public double getX() { return x; }
        @Override public double getY() { return y; }
        @Override public double getZ() { return z; }
    }

    /** The cancel state every stand-in event shares; all of them can be cancelled. */
    private abstract static class Base implements Event {
        private boolean cancelled;

        @Override public boolean isCancellable() { return true; }
        @Override public boolean cancel() { cancelled = true; return true; }
        @Override public boolean isCancelled() { return cancelled; }
    }

    private abstract static class Received extends Base implements ClientReceiveSoundEvent {
        private final UUID id;
        private final short[] audio;

        Received(UUID id, short[] audio) {
            this.id = id;
            this.audio = audio;
        }

        @Override public UUID getId() { return id; }
        @Override public short[] getRawAudio() { return audio; }
    }

    private static final class EntitySoundImpl extends Received implements ClientReceiveSoundEvent.EntitySound {
        private final boolean whispering;
        private final float distance;

        EntitySoundImpl(UUID id, short[] audio, boolean whispering, float distance) {
            super(id, audio);
            this.whispering = whispering;
            this.distance = distance;
        }

        @Override public boolean isWhispering() { return whispering; }
        @Override public float getDistance() { return distance; }
    }

    private static final class LocationalSoundImpl extends Received implements ClientReceiveSoundEvent.LocationalSound {
        private final Position position;
        private final float distance;

        LocationalSoundImpl(UUID id, short[] audio, Position position, float distance) {
            super(id, audio);
            this.position = position;
            this.distance = distance;
        }

        @Override public Position getPosition() { return position; }
        @Override public float getDistance() { return distance; }
    }

    private static final class StaticSoundImpl extends Received implements ClientReceiveSoundEvent.StaticSound {
        StaticSoundImpl(UUID id, short[] audio) { super(id, audio); }
    }

    private static final class OwnSoundImpl extends Base implements ClientSoundEvent {
        private final short[] audio;
        private final boolean whispering;

        OwnSoundImpl(short[] audio, boolean whispering) {
            this.audio = audio;
            this.whispering = whispering;
        }

        @Override public short[] getRawAudio() { return audio; }
        @Override public boolean isWhispering() { return whispering; }
    }
}
