/*
 * PlaybackData holds one playback as parallel change columns (position, old and new state, actor,
 * game time, wall-clock ms), indexed together by change, plus an optional pose list. encode writes
 * every column as varints, delta-encoding positions and both times, then the poses, all inside one
 * deflated stream. decode reads them back in the same order. split and join cut that blob into
 * bounded parts and glue them back. replay hands the columns other than wall-clock time to a
 * Replay cursor.
 */
package com.ralnobex.hindsight.core;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * A fetched playback - everything needed to replay one query, in plain arrays, with one deflated
 * encoding.
 */
public record PlaybackData(
        long[] pos,
        int[] oldState,
        int[] newState,
        int[] actor,
        long[] gameTime,
        long[] epochMs,
        List<Pose> poses) {

    /** A playback without poses. */
    public PlaybackData(long[] pos, int[] oldState, int[] newState, int[] actor, long[] gameTime, long[] epochMs) {
        this(pos, oldState, newState, actor, gameTime, epochMs, List.of());
    }

    /**
     * The count comes from pos alone; encode indexes every other column by the same i, so all
     * columns must share this length.
     */
    public int size() {
        return pos.length;
    }

    /**
     * The arrays are passed as they are, and epochMs and poses are left out of the replay.
     */
    public Replay replay() {
        return new Replay(pos, oldState, newState, actor, gameTime);
    }

    /** Deflate the changes and poses into one self-framed buffer, delta-encoding each column. */
    public byte[] encode() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(new DeflaterOutputStream(bytes))) {
            Segment.VarInts.writeUnsigned(out, pos.length);
            // Running deltas start at zero, so the first change is written with its absolute
            // values. For example, x of 100 then 103 writes 100, then 3, which keeps runs of
            // nearby changes small before deflation.
            int x = 0, y = 0, z = 0;
            long gt = 0, ms = 0;
            for (int i = 0; i < pos.length; i++) {
                int px = Positions.x(pos[i]), py = Positions.y(pos[i]), pz = Positions.z(pos[i]);
                Segment.VarInts.writeSigned(out, px - x);
                Segment.VarInts.writeSigned(out, py - y);
                Segment.VarInts.writeSigned(out, pz - z);
                // States and actor are written as plain unsigned values, not deltas.
                Segment.VarInts.writeUnsigned(out, oldState[i]);
                Segment.VarInts.writeUnsigned(out, newState[i]);
                Segment.VarInts.writeUnsigned(out, actor[i]);
                Segment.VarInts.writeSigned(out, gameTime[i] - gt);
                Segment.VarInts.writeSigned(out, epochMs[i] - ms);
                x = px;
                y = py;
                z = pz;
                gt = gameTime[i];
                ms = epochMs[i];
            }
            // Poses run straight on after the changes, as one more section of the same
            // compressed stream.
            new Segment(List.of(), List.of(), List.of(), poses).encodePoses(out);
        }
        return bytes.toByteArray();
    }

    public static PlaybackData decode(byte[] data, int maxChanges) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(
                new InflaterInputStream(new ByteArrayInputStream(data)), 64 * 1024))) {
            // The count is checked against maxChanges before any array is sized, so a bad header
            // cannot force a huge allocation.
            int n = Segment.VarInts.readUnsigned(in);
            if (n > maxChanges) {
                throw new IOException("Too many changes: " + n);
            }
            long[] pos = new long[n], gameTime = new long[n], epochMs = new long[n];
            int[] oldState = new int[n], newState = new int[n], actor = new int[n];
            int x = 0, y = 0, z = 0;
            long gt = 0, ms = 0;
            for (int i = 0; i < n; i++) {
                // Adding each signed delta onto the running value undoes the subtraction in
                // encode; the order of reads must match the order of writes exactly.
                x += (int) Segment.VarInts.readSigned(in);
                y += (int) Segment.VarInts.readSigned(in);
                z += (int) Segment.VarInts.readSigned(in);
                pos[i] = Positions.pack(x, y, z);
                oldState[i] = Segment.VarInts.readUnsigned(in);
                newState[i] = Segment.VarInts.readUnsigned(in);
                actor[i] = Segment.VarInts.readUnsigned(in);
                gt += Segment.VarInts.readSigned(in);
                ms += Segment.VarInts.readSigned(in);
                gameTime[i] = gt;
                epochMs[i] = ms;
            }
            // Poses come from the same inflated stream, straight after the last change, mirroring
            // encode.
            List<Pose> poses = Segment.decodePoses(in, maxChanges);
            return new PlaybackData(pos, oldState, newState, actor, gameTime, epochMs, poses);
        }
    }

    /** Split one encoded blob into parts of at most {@code partSize} bytes, in order. */
    public static byte[][] split(byte[] data, int partSize) {
        // Ceiling division: 10 bytes with partSize 4 gives 3 parts of 4, 4 and 2 bytes. Empty data
        // still yields one empty part, so join returns an empty array.
        int parts = Math.max(1, (data.length + partSize - 1) / partSize);
        byte[][] out = new byte[parts][];
        for (int i = 0; i < parts; i++) {
            int from = i * partSize;
            int to = Math.min(data.length, from + partSize);
            out[i] = Arrays.copyOfRange(data, from, to);
        }
        return out;
    }

    /**
     * Concatenates the parts in array order, undoing split.
     */
    public static byte[] join(byte[][] parts) {
        int total = 0;
        for (byte[] p : parts) {
            total += p.length;
        }
        byte[] out = new byte[total];
        int at = 0;
        for (byte[] p : parts) {
            System.arraycopy(p, 0, out, at, p.length);
            at += p.length;
        }
        return out;
    }
}
