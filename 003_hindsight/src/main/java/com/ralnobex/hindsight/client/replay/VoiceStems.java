/*
 * Writes each speaker's voice to its own mono 16-bit WAV file beside base, named base's file name
 * plus ".voice-", a speaker name and ".wav". The first add for a speaker creates the file with a
 * header of length zero. Every add pads with zero samples up to the piece's start and then appends
 * the samples. finish rewrites each header with the real data length and closes the files, so it
 * must come after the last add.
 */
package com.ralnobex.hindsight.client.replay;

import com.ralnobex.hindsight.Hindsight;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_310;
import net.minecraft.class_634;
import net.minecraft.class_640;

/** Writes one WAV file per speaker next to the base file, padded with silence so each voice stays in time; the header is filled in on finish. */
final class VoiceStems {

    private static final class Stem {

        RandomAccessFile file;
        /**
         * Count of 16-bit samples written after the header; it is the stem's current position on
         * the shared clock.
         */
        long samples;
    }

    private static final int RATE = 48000;
    private final Path base;
    private final Map<UUID, Stem> stems = new HashMap<>();
    private final Set<String> usedNames = new HashSet<>();

    VoiceStems(Path base) {
        this.base = base;
    }

    void add(UUID speaker, short[] pcm, long at) {
        try {
            Stem s = stems.get(speaker);
            if (s == null) {
                s = new Stem();
                // Characters that are not allowed in file names become underscores.
                String name = nameOf(speaker).replaceAll("[\\\\/:*?\"<>|]", "_");
                int n = 2;
                // Names are compared case-insensitively. A second speaker named "Alex" after
                // "alex" becomes "Alex 2", and a third becomes "Alex 3".
                while (usedNames.contains(name.toLowerCase(java.util.Locale.ROOT))) {
                    name = nameOf(speaker).replaceAll("[\\\\/:*?\"<>|]", "_") + " " + n;
                    n++;
                }
                usedNames.add(name.toLowerCase(java.util.Locale.ROOT));
                s.file = new RandomAccessFile(
                        base.resolveSibling(base.getFileName() + ".voice-" + name + ".wav").toFile(), "rw");
                // Truncates any file left at that path before the placeholder header is written.
                s.file.setLength(0);
                s.file.write(AudioCapture.wavHeader(0, 1));
                stems.put(speaker, s);
            }
            // Each missing sample becomes two zero bytes, so at 96000 with 48000 written adds
            // 96000 bytes. When at is not past samples, the piece is appended straight after the
            // previous one.
            if (at > s.samples) {
                // Silence between clips keeps each voice on the same clock as the video.
                s.file.write(new byte[(int) Math.min(Integer.MAX_VALUE, (at - s.samples) * 2L)]);
                s.samples = at;
            }
            // Samples are written little-endian, as PCM data in WAV requires.
            ByteBuffer b = ByteBuffer.allocate(pcm.length * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN);
            for (short v : pcm) {
                b.putShort(v);
            }
            s.file.write(b.array());
            s.samples += pcm.length;
        } catch (IOException e) {
            Hindsight.LOGGER.warn("Couldn't write a voice track", e);
        }
    }

    void finish() {
        for (Stem s : stems.values()) {
            try {
                s.file.seek(0);
                // The header is rewritten at offset 0 with the data length in bytes, two per
                // sample.
                s.file.write(AudioCapture.wavHeader(s.samples * 2, 1));
                s.file.close();
            } catch (IOException e) {
                Hindsight.LOGGER.warn("Couldn't finish a voice track", e);
            }
        }
        stems.clear();
    }

    int count() {
        return stems.size();
    }

    /** A readable name for the speaker, so a stem's file name says whose voice it is. */
    private static String nameOf(UUID id) {
        // Tries four sources in order: Visuals.nameFor, the connection's entry for the id, then a
        // loaded entity with that UUID, and finally the first eight characters of the UUID string.
        String shown = Visuals.nameFor(id);
        if (shown != null) {
            return shown;
        }
        class_310 mc = class_310.method_1551();
        class_634 connection = mc.method_1562();
        class_640 info = connection != null ? connection.method_2871(id) : null;
        if (info != null) {
            return info.method_2966().getName();
        }
        if (mc.field_1687 != null) {
            for (class_1297 e : mc.field_1687.method_18112()) {
                if (e.method_5667().equals(id)) {
                    return e.method_5477().getString();
                }
            }
        }
        return id.toString().substring(0, 8);
    }
}
