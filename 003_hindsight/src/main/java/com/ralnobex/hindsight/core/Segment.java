package com.ralnobex.hindsight.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * One sealed, immutable stretch of recording, as it sits on disk: a little header with the
 * vitals a query wants to filter on (time range, tick range, bounding box) up front, then a
 * DEFLATE-compressed body.
 *
 * {@code bounds} is the box of every edit and every recorded position in the segment.
 * On-disk layout:
 *
 * <pre>
 *   magic        int32
 *   format       int32
 *   count        int32   (number of block changes)
 *   minSeq       int64
 *   maxSeq       int64
 *   minEpochMs   int64
 *   maxEpochMs   int64
 *   bounds       6x int32 (minX minY minZ maxX maxY maxZ)
 *   bodyLength   int32   (compressed bytes that follow)
 *   body         DEFLATE(
 *                  varint stateCount, stateCount x UTF,
 *                  varint actorCount, actorCount x (UUID, UTF),
 *                  varint count, count x record,
 *                  -- format >= 2 only --
 *                  varint poseCount, poseCount x pose)
 *   record       zigzag dSeq dEpoch dX dY dZ,
 *                varint oldState, varint newState, uint8 cause, varint actor
 *   pose         zigzag dGameTime, varint actor, zigzag dX32 dY32 dZ32,
 *                uint8 yaw, uint8 pitch
 * </pre>
 *
 * Versioned so old files stay readable; the trick is to never renumber, only append.
 * Format 1 predates movement and has no pose section - it decodes to an empty track.
 */
public record Segment(List<String> states, List<Actor> actors, List<BlockChange> changes, List<Pose> poses) {

    /**
     * Checked before the format in Header.read, so a file that is not a segment fails on this
     * value rather than on a format number.
     */
    public static final int MAGIC = 0x48534547; // "HSEG"
    /** The body format this code writes. */
    public static final int FORMAT = 2;

    /** A segment with no movement in it. */
    public Segment(List<String> states, List<Actor> actors, List<BlockChange> changes) {
        // Movement-free segments get an empty pose track, which encodes as a zero pose count.
        this(states, actors, changes, List.of());
    }

    /** Whether there is nothing here at all - no edits and no movement. */
    public boolean isEmpty() {
        return changes.isEmpty() && poses.isEmpty();
    }

    /** Header fields, cheap to read without touching the body. */
    public record Header(int format, int count, long minSeq, long maxSeq,
                         long minEpochMs, long maxEpochMs, Box bounds, int bodyLength) {

        /**
         * Field order must match Header.read and the layout above. The magic is written here
         * rather than stored as a component, and SIZE must change with any field added.
         */
        public void write(DataOutputStream out) throws IOException {
            out.writeInt(MAGIC);
            out.writeInt(format);
            out.writeInt(count);
            out.writeLong(minSeq);
            out.writeLong(maxSeq);
            out.writeLong(minEpochMs);
            out.writeLong(maxEpochMs);
            out.writeInt(bounds.minX());
            out.writeInt(bounds.minY());
            out.writeInt(bounds.minZ());
            out.writeInt(bounds.maxX());
            out.writeInt(bounds.maxY());
            out.writeInt(bounds.maxZ());
            out.writeInt(bodyLength);
        }

        public static Header read(DataInputStream in) throws IOException {
            int magic = in.readInt();
            if (magic != MAGIC) throw new IOException("Not a Hindsight segment");
            int format = in.readInt();
            // Formats outside 1..FORMAT are rejected, so a newer file fails loudly instead of
            // being misread.
            if (format < 1 || format > FORMAT) throw new IOException("Unknown segment format " + format);
            // Java evaluates arguments left to right, so these reads happen in the order write()
            // emits them.
            return new Header(format, in.readInt(), in.readLong(), in.readLong(),
                    in.readLong(), in.readLong(),
                    new Box(in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt()),
                    in.readInt());
        }

        /**
         * 72 bytes: three ints (12), four longs (32), six bound ints (24) and bodyLength (4).
         */
        public static final int SIZE = 4 + 4 + 4 + 8 + 8 + 8 + 8 + 6 * 4 + 4;
    }

    /** The header this segment will carry once encoded with a body of the given length. */
    public Header header(int bodyLength) {
        // If there are neither edits nor poses, the seq range keeps these starting values, so min
        // is greater than max.
        long minSeq = Long.MAX_VALUE, maxSeq = Long.MIN_VALUE;
        long minMs = Long.MAX_VALUE, maxMs = Long.MIN_VALUE;
        Box bounds = null;

        for (BlockChange c : changes) {
            minSeq = Math.min(minSeq, c.seq());
            maxSeq = Math.max(maxSeq, c.seq());
            minMs = Math.min(minMs, c.epochMs());
            maxMs = Math.max(maxMs, c.epochMs());
            bounds = bounds == null
                    ? new Box(c.x(), c.y(), c.z(), c.x(), c.y(), c.z())
                    : bounds.include(c.x(), c.y(), c.z());
        }

        for (Pose p : poses) {
            // Poses have no seq of their own. BlockChange.seq with 0 derives one from game time so
            // that poses widen the same seq range as edits.
            long seq = BlockChange.seq(p.gameTime(), 0);
            minSeq = Math.min(minSeq, seq);
            maxSeq = Math.max(maxSeq, seq);

            // Pose positions widen the bounds too, so the box covers movement as well as edits.
            int x = p.blockX(), y = p.blockY(), z = p.blockZ();
            bounds = bounds == null ? new Box(x, y, z, x, y, z) : bounds.include(x, y, z);
        }

        // Without edits there is no wall-clock range to take; use the current time.
        if (changes.isEmpty()) {
            minMs = maxMs = System.currentTimeMillis();
        }
        if (bounds == null) {
            // With nothing recorded, the bounds collapse to a single point at the origin.
            bounds = new Box(0, 0, 0, 0, 0, 0);
        }

        // The count covers block changes only, and the header always carries the current FORMAT.
        return new Header(FORMAT, changes.size(), minSeq, maxSeq, minMs, maxMs, bounds, bodyLength);
    }

    public void write(OutputStream target) throws IOException {
        // The body is built first because the header must state its compressed length.
        byte[] body = encodeBody();
        DataOutputStream out = new DataOutputStream(target);
        header(body.length).write(out);
        out.write(body);
        // This only flushes, so the caller still owns the target stream and must close it.
        out.flush();
    }

    public byte[] encodeBody() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(new DeflaterOutputStream(bytes))) {
            VarInts.writeUnsigned(out, states.size());
            for (String s : states) out.writeUTF(s);

            VarInts.writeUnsigned(out, actors.size());
            for (Actor a : actors) {
                out.writeLong(a.id().getMostSignificantBits());
                out.writeLong(a.id().getLeastSignificantBits());
                out.writeUTF(a.name());
            }

            VarInts.writeUnsigned(out, changes.size());
            // Deltas start from zero here and in decodeBody, so the first record is effectively
            // stored absolute.
            long lastSeq = 0, lastMs = 0;
            int lastX = 0, lastY = 0, lastZ = 0;

            for (BlockChange c : changes) {
                // Deltas against the previous record, zigzag-encoded so small steps stay small.
                VarInts.writeSigned(out, c.seq() - lastSeq);
                VarInts.writeSigned(out, c.epochMs() - lastMs);
                // If the int subtraction overflows, the decoder's int addition wraps it back to
                // the same coordinate.
                VarInts.writeSigned(out, c.x() - lastX);
                VarInts.writeSigned(out, c.y() - lastY);
                VarInts.writeSigned(out, c.z() - lastZ);
                VarInts.writeUnsigned(out, c.oldState());
                VarInts.writeUnsigned(out, c.newState());
                // The cause is stored by enum ordinal in one byte and read back through
                // Cause.byId. Reordering Cause would change what old files mean.
                out.writeByte(c.cause().ordinal());
                VarInts.writeUnsigned(out, c.actor());

                lastSeq = c.seq();
                lastMs = c.epochMs();
                lastX = c.x();
                lastY = c.y();
                lastZ = c.z();
            }

            // Poses come after edits. Format 1 bodies stop before this point, which is what lets
            // decodeBody skip them.
            encodePoses(out);
            // Closing the DataOutputStream closes the DeflaterOutputStream too, which is what
            // writes the stream trailer; the data is ready for toByteArray() after the try block.
        }
        return bytes.toByteArray();
    }

    /** The movement section: every recorded pose, delta-packed the same way edits are. */
    public void encodePoses(DataOutputStream out) throws IOException {
        VarInts.writeUnsigned(out, poses.size());
        long lastTime = 0;
        int lastX = 0, lastY = 0, lastZ = 0;

        for (Pose p : poses) {
            VarInts.writeSigned(out, p.gameTime() - lastTime);
            VarInts.writeUnsigned(out, p.actor());
            VarInts.writeSigned(out, p.x32() - lastX);
            VarInts.writeSigned(out, p.y32() - lastY);
            VarInts.writeSigned(out, p.z32() - lastZ);
            // writeByte keeps the low 8 bits. decodePoses reads them back as signed bytes, from
            // -128 to 127.
            out.writeByte(p.yaw());
            out.writeByte(p.pitch());

            lastTime = p.gameTime();
            lastX = p.x32();
            lastY = p.y32();
            lastZ = p.z32();
        }
    }

    public static List<Pose> decodePoses(DataInputStream in, int limit) throws IOException {
        int n = VarInts.readUnsigned(in);
        // The count is checked against the limit before it sizes the list.
        if (n > limit) throw new IOException("Too many poses: " + n);

        List<Pose> poses = new ArrayList<>(n);
        long gameTime = 0;
        int x = 0, y = 0, z = 0;

        for (int i = 0; i < n; i++) {
            gameTime += VarInts.readSigned(in);
            int actor = VarInts.readUnsigned(in);
            x += (int) VarInts.readSigned(in);
            y += (int) VarInts.readSigned(in);
            z += (int) VarInts.readSigned(in);
            poses.add(new Pose(gameTime, actor, x, y, z, in.readByte(), in.readByte()));
        }
        return poses;
    }

    public static Segment decodeBody(byte[] body) throws IOException {
        // This assumes the body was written in the current format. Format 1 bodies need the
        // overload, or decoding runs past the end looking for poses.
        return decodeBody(body, FORMAT);
    }

    /** Decodes a body written at the given {@code format}. Reading is gated on the version it belongs to, not the latest. */
    public static Segment decodeBody(byte[] body, int format) throws IOException {
        try (DataInputStream in = new DataInputStream(new InflaterInputStream(new ByteArrayInputStream(body)))) {
            return decodeBody(in, format);
        }
    }

    private static Segment decodeBody(DataInputStream in, int format) throws IOException {
        int stateCount = VarInts.readUnsigned(in);
        List<String> states = new ArrayList<>(stateCount);
        for (int i = 0; i < stateCount; i++) states.add(in.readUTF());

        int actorCount = VarInts.readUnsigned(in);
        List<Actor> actors = new ArrayList<>(actorCount);
        for (int i = 0; i < actorCount; i++) {
            actors.add(new Actor(new UUID(in.readLong(), in.readLong()), in.readUTF()));
        }

        int count = VarInts.readUnsigned(in);
        List<BlockChange> changes = new ArrayList<>(count);
        long seq = 0, ms = 0;
        int x = 0, y = 0, z = 0;

        for (int i = 0; i < count; i++) {
            seq += VarInts.readSigned(in);
            ms += VarInts.readSigned(in);
            x += (int) VarInts.readSigned(in);
            y += (int) VarInts.readSigned(in);
            z += (int) VarInts.readSigned(in);
            int oldState = VarInts.readUnsigned(in);
            int newState = VarInts.readUnsigned(in);
            // This is the unsigned read that matches the single ordinal byte written by
            // encodeBody.
            Cause cause = Cause.byId(in.readUnsignedByte());
            int actor = VarInts.readUnsigned(in);
            changes.add(new BlockChange(seq, ms, x, y, z, oldState, newState, cause, actor));
        }

        // Pre-pose segments simply end here.
        List<Pose> poses = format >= 2 ? decodePoses(in, Integer.MAX_VALUE) : List.of();
        return new Segment(states, actors, changes, poses);
    }

    /** LEB128 varints plus zigzag for signed values. */
    public static final class VarInts {

        private VarInts() {}

        public static void writeUnsigned(DataOutputStream out, long value) throws IOException {
            // Each byte carries 7 bits, low bits first, with the high bit meaning more follows.
            // For example, 300 is written as 0xAC 0x02. A negative value takes 10 bytes because
            // >>> shifts in zeros.
            while ((value & ~0x7FL) != 0) {
                out.writeByte((int) (value & 0x7F | 0x80));
                value >>>= 7;
            }
            out.writeByte((int) value);
        }

        public static void writeSigned(DataOutputStream out, long value) throws IOException {
            // Zigzag maps 0, -1, 1, -2 to 0, 1, 2, 3, so small deltas of either sign stay one
            // byte.
            writeUnsigned(out, (value << 1) ^ (value >> 63));
        }

        public static long readUnsignedLong(InputStream in) throws IOException {
            long result = 0;
            // At most 10 bytes (shifts 0 through 63). In the tenth byte only bit 0 lands, and its
            // higher bits are dropped.
            for (int shift = 0; shift < 64; shift += 7) {
                int b = in.read();
                if (b < 0) throw new IOException("Truncated varint");
                result |= (long) (b & 0x7F) << shift;
                if ((b & 0x80) == 0) return result;
            }
            throw new IOException("Varint too long");
        }

        public static int readUnsigned(InputStream in) throws IOException {
            long v = readUnsignedLong(in);
            // Counts and indices above int range are rejected, so callers never see a negative
            // int.
            if (v > Integer.MAX_VALUE) throw new IOException("Varint out of range");
            return (int) v;
        }

        public static long readSigned(InputStream in) throws IOException {
            long v = readUnsignedLong(in);
            // This inverts zigzag. For example, 3 gives 1 ^ -1, which is -2.
            return (v >>> 1) ^ -(v & 1);
        }
    }
}
