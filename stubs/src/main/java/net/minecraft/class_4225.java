// Stand-in for Minecraft's sound library (class_4225): opens an OpenAL device and a context on it
// through LWJGL's ALC calls, as the game's library does, and plays each sound as a short tone made
// here (the stand-in has no sound files), so what is played is real OpenAL output.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import org.lwjgl.openal.AL;
import org.lwjgl.openal.AL10;
import org.lwjgl.openal.ALC;
import org.lwjgl.openal.ALC10;

public class class_4225 {
    private static final int RATE = 48000;
    private long device;
    private long context;
    /** Playing sources with their buffers: {source, buffer}. */
    private final List<int[]> sources = new ArrayList<>();

    /** Opens the default device and a context on it; without OpenAL on the machine the game stays silent. */
    public void open() {
        try {
            device = ALC10.alcOpenDevice((CharSequence) null);
            if (device == 0L) return;
            var caps = ALC.createCapabilities(device);
            context = ALC10.alcCreateContext(device, (java.nio.IntBuffer) null);
            ALC10.alcMakeContextCurrent(context);
            AL.createCapabilities(caps);
        } catch (Throwable t) {
            device = 0L;
        }
    }

    public void close() {
        if (device == 0L) return;
        for (int[] s : sources) free(s);
        sources.clear();
        ALC10.alcMakeContextCurrent(0L);
        ALC10.alcDestroyContext(context);
        ALC10.alcCloseDevice(device);
        device = 0L;
    }

    /** The listener's gain: the master volume. */
    public void gain(float gain) {
        if (device != 0L) AL10.alListenerf(AL10.AL_GAIN, gain);
    }

    /** Plays a fifth of a second of a tone at this pitch and volume, heard where the listener is. */
    public void play(float hz, float volume) {
        if (device == 0L) return;
        // Finished sources are freed only when another tone plays or on close, unlike Minecraft's
        // engine, which reuses a fixed pool of sources.
        sources.removeIf(s -> AL10.alGetSourcei(s[0], AL10.AL_SOURCE_STATE) != AL10.AL_PLAYING && free(s));
        short[] pcm = new short[RATE / 5];
        for (int i = 0; i < pcm.length; i++) pcm[i] = (short) (Math.sin(2 * Math.PI * hz * i / RATE) * 12000);
        int buffer = AL10.alGenBuffers();
        AL10.alBufferData(buffer, AL10.AL_FORMAT_MONO16, pcm, RATE);
        int source = AL10.alGenSources();
        AL10.alSourcei(source, AL10.AL_BUFFER, buffer);
        AL10.alSourcef(source, AL10.AL_GAIN, volume);
        // Every tone plays at the listener, unlike Minecraft, which places sounds in the world
        // with distance attenuation.
        AL10.alSourcei(source, AL10.AL_SOURCE_RELATIVE, AL10.AL_TRUE);
        AL10.alSourcePlay(source);
        sources.add(new int[] {source, buffer});
    }

    private static boolean free(int[] s) {
        AL10.alDeleteSources(s[0]);
        AL10.alDeleteBuffers(s[1]);
        return true;
    }
}
