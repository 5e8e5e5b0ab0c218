package com.ralnobex.hindsight.client.replay;

import com.ralnobex.hindsight.Hindsight;
import com.ralnobex.hindsight.core.replay.VoiceTrack;

import java.nio.ShortBuffer;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_310;
import net.minecraft.class_3419;

import org.lwjgl.openal.AL10;
import org.lwjgl.openal.AL11;
import org.lwjgl.openal.ALC10;
import org.lwjgl.system.MemoryUtil;

/** Plays voice-chat audio in the replay: each speaker is an OpenAL source, fed from the pieces the recorder wrote. */
final class VoicePlayer {

    /**
     * One OpenAL source per voice. buffers holds the ids queued on the source and not yet
     * unqueued. last is the newest piece, which decides where the source sits.
     */
    private static final class Speaker {

        int source;
        final ArrayDeque<Integer> buffers = new ArrayDeque<>();
        VoiceTrack.Piece last;
    }

    private final List<VoiceTrack.Piece> pieces;
    private final Map<UUID, Speaker> speakers = new HashMap<>();
    private int next;
    /**
     * Starts at -1 so a first tick near time zero plays from the start without a seek.
     */
    private int lastClock = -1;
    /**
     * The context and engine generation that the held source handles belong to.
     */
    private long context;
    private int generation;

    VoicePlayer(List<VoiceTrack.Piece> pieces) {
        this.pieces = pieces;
    }

    boolean isEmpty() {
        return pieces.isEmpty();
    }

    void tick(int clock, boolean paused, double speed) {
        long ctx = ALC10.alcGetCurrentContext();
        int gen = AudioCapture.generation();
        // A re-created audio engine replaces the OpenAL context: every source handle
        // we hold then belongs to a dead context.
        if (ctx != context || gen != generation) {
            speakers.clear();
            context = ctx;
            generation = gen;
        }
        if (ctx == 0L) {
            return;
        }
        // A source that is no longer valid is dropped here. The speaker's next piece then
        // generates a fresh one.
        speakers.values().removeIf(s -> !AL10.alIsSource(s.source));
        // A backwards seek or a big jump restarts from just before the new time so what
        // is audible matches what is on screen; small forward steps never cut a word short.
        if (clock < lastClock || clock - lastClock > 2000) {
            stopAll();
            // Resumes with pieces timed strictly after clock - 50. For example, a seek to 10000
            // starts at the first piece later than 9950.
            next = firstAfter(clock - 50);
        }
        lastClock = clock;

        boolean silent = paused || !Visuals.voices || speed < 0.25 || speed > 4.0;

        for (Speaker s : speakers.values()) {
            recycle(s);
            int state = AL10.alGetSourcei(s.source, AL10.AL_SOURCE_STATE);
            // Silence must pause what is already playing too, not only stop new pieces.
            if (silent && state == AL10.AL_PLAYING) {
                AL10.alSourcePause(s.source);
            }
            // Playback speed shifts the voices' pitch along with the time, so clamp it.
            AL10.alSourcef(s.source, AL10.AL_PITCH, (float) Math.max(0.5, Math.min(2.0, speed)));
            place(s);
        }

        // Relies on pieces being sorted by time. Pieces that come due while silent are consumed
        // and skipped, not held back.
        while (next < pieces.size() && pieces.get(next).time() <= clock) {
            VoiceTrack.Piece p = pieces.get(next++);
            if (!silent) {
                queue(p);
            }
        }

        if (!silent) {
            for (Speaker s : speakers.values()) {
                int state = AL10.alGetSourcei(s.source, AL10.AL_SOURCE_STATE);
                if (state != AL10.AL_PLAYING && !s.buffers.isEmpty()) {
                    AL10.alSourcePlay(s.source);
                }
            }
        }
        AL10.alGetError();                 // drain, so OpenAL's error latch stays clean
    }

    /**
     * Binary search for the index of the first piece whose time is greater than time, or
     * pieces.size() when there is none. Pieces must be sorted by time, ascending.
     */
    private int firstAfter(int time) {
        int lo = 0;
        int hi = pieces.size();
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (pieces.get(mid).time() <= time) {
                lo = mid + 1;
            } else {
                hi = mid;
            }
        }
        return lo;
    }

    private void queue(VoiceTrack.Piece p) {
        if (VideoExporter.voiceStem(p.speaker(), p.samples())) {
            return;     // the video exporter takes the piece as a stem instead
        }
        Speaker s = speakers.get(p.speaker());
        if (s == null) {
            s = new Speaker();
            // Clears the error latch first, so the check below sees only alGenSources' own error.
            AL10.alGetError();
            s.source = AL10.alGenSources();
            if (AL10.alGetError() != AL10.AL_NO_ERROR || s.source == 0) {
                return;                   // no source left: stay silent rather than crash
            }
            speakers.put(p.speaker(), s);
        }
        s.last = p;
        recycle(s);
        // Beyond 25 pending buffers the piece is dropped, not queued.
        if (s.buffers.size() > 25) {
            return;                       // never let one voice hoard the pool
        }
        int buffer = AL10.alGenBuffers();
        // alBufferData copies the samples into the buffer, so the native memory can be freed
        // straight after.
        ShortBuffer data = MemoryUtil.memAllocShort(p.samples().length);
        try {
            data.put(p.samples()).flip();
            AL10.alBufferData(buffer, AL10.AL_FORMAT_MONO16, data, 48000);
        } finally {
            MemoryUtil.memFree(data);
        }
        AL10.alSourceQueueBuffers(s.source, buffer);
        s.buffers.add(buffer);
        place(s);
    }

    /** Puts one speaker where it belongs in the world, at the voice volume. */
    private void place(Speaker s) {
        VoiceTrack.Piece p = s.last;
        if (p == null) {
            return;
        }
        // While audio is being captured the master volume is left out of the gain.
        float volume = class_310.method_1551().field_1690.method_1630(voiceSource());
        AL10.alSourcef(s.source, AL10.AL_GAIN,
                AudioCapture.active() ? volume : volume * masterVolume());
        // Kind 0 (static) plays at the listener. Kinds 1 and 3 follow an entity and kind 2 uses
        // the recorded position, as VoicePlugin records them.
        if (p.kind() == 0) {
            AL10.alSourcei(s.source, AL10.AL_SOURCE_RELATIVE, AL10.AL_TRUE);
            AL10.alSource3f(s.source, AL10.AL_POSITION, 0, 0, 0);
            return;
        }
        double x = p.x();
        double y = p.y();
        double z = p.z();
        if (p.kind() == 1 || p.kind() == 3) {
            // Entity-bound voices follow the speaker's entity; while it isn't loaded
            // the source keeps its last position.
            class_1297 e = find(p.speaker());
            if (e == null) {
                return;
            }
            x = e.method_23317();
            y = e.method_23320();
            z = e.method_23321();
        }
        AL10.alSourcei(s.source, AL10.AL_SOURCE_RELATIVE, AL10.AL_FALSE);
        AL10.alSource3f(s.source, AL10.AL_POSITION, (float) x, (float) y, (float) z);
        // Linear model with reference 0 and rolloff 1: gain falls from full at the source to
        // nothing at the max distance. For example, at distance 48 it is half at 24. The floor of
        // 1 keeps max minus reference from being zero.
        AL10.alSourcei(s.source, AL10.AL_DISTANCE_MODEL, AL11.AL_LINEAR_DISTANCE);
        AL10.alSourcef(s.source, AL10.AL_MAX_DISTANCE, Math.max(1.0f, p.distance()));
        AL10.alSourcef(s.source, AL10.AL_ROLLOFF_FACTOR, 1.0f);
        AL10.alSourcef(s.source, AL10.AL_REFERENCE_DISTANCE, 0.0f);
    }

    /**
     * Searches the loaded entities of the current world. Returns null when there is no world or no
     * match; the entity in field_1724 is never returned.
     */
    private static class_1297 find(UUID id) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null) {
            return null;
        }
        for (class_1297 e : mc.field_1687.method_18112()) {
            if (e.method_5667().equals(id) && e != mc.field_1724) {
                return e;
            }
        }
        return null;
    }

    /** The sound category whose volume slider applies to these pieces. */
    private static class_3419 voiceSource() {
        return class_3419.field_15246;
    }

    /** Extra factor applied to the gain when audio isn't being captured. */
    private static float masterVolume() {
        return 1.0f;
    }

    /**
     * Unqueues and deletes every buffer the source has finished, so buffers counts only the
     * pending ones.
     */
    private void recycle(Speaker s) {
        int done = AL10.alGetSourcei(s.source, AL10.AL_BUFFERS_PROCESSED);
        for (int i = 0; i < done; i++) {
            int b = AL10.alSourceUnqueueBuffers(s.source);
            s.buffers.remove(b);
            AL10.alDeleteBuffers(b);
        }
    }

    private void stopAll() {
        for (Speaker s : speakers.values()) {
            AL10.alSourceStop(s.source);
            recycle(s);
        }
    }

    /**
     * Stops and deletes every source, with its finished buffers. Always leaves the speaker map
     * empty.
     */
    void close() {
        // Source handles are only valid in the context and audio engine that created them.
        if (ALC10.alcGetCurrentContext() != context || context == 0L
                || AudioCapture.generation() != generation) {
            speakers.clear();
            return;
        }
        try {
            for (Speaker s : speakers.values()) {
                AL10.alSourceStop(s.source);
                recycle(s);
                AL10.alDeleteSources(s.source);
            }
        } catch (RuntimeException e) {
            Hindsight.LOGGER.debug("Voice playback cleanup", e);
        }
        speakers.clear();
    }
}
