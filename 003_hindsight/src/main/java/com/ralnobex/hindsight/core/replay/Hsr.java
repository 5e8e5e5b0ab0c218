/*
 * Reads and writes the .hsr replay container, a zip whose replay.json holds a Meta and whose
 * stream.bin holds delta-timed packet records. A recorder appends records to a plain file through
 * Writer. write() then packs that file, the metadata and any optional entries into a temp zip and
 * moves it over the target, and update() later swaps single entries the same way. Archive opens a
 * finished file, parses and checks the metadata up front, and hands out a Reader that rebuilds
 * absolute times by summing the deltas. Markers, snapshots and camera timelines have their own
 * encoders here, built on the shared varint and Gson helpers.
 */
package com.ralnobex.hindsight.core.replay;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * The .hsr (Hindsight replay) file format: a zip archive.
 *
 * <pre>
 *   replay.json       metadata, JSON
 *   stream.bin        the packet stream
 *   markers.json      optional
 *   camera.json       optional, camera timelines
 *   dimensions.bin    optional
 * </pre>
 *
 * <pre>
 *   per record:
 *     varint  (delta << 2) | phase
 *     varint  packet length
 *     bytes   raw packet
 * </pre>
 *
 * Time is delta-coded, so short deltas take few bytes.
 */
public final class Hsr {

    private Hsr() {
    }

    public static final String EXTENSION = ".hsr";
    public static final String FORMAT = "hindsight-replay";
    public static final int VERSION = 1;

    /**
     * Entry names inside the zip; Archive.entry and the extras maps key on these exact strings.
     */
    public static final String META = "replay.json";
    public static final String STREAM = "stream.bin";
    public static final String MARKERS = "markers.json";
    public static final String CAMERA = "camera.json";
    public static final String DIMENSIONS = "dimensions.bin";

    /**
     * Phase codes stored in the low two bits of each record header, so only values 0 to 3 fit;
     * Writer masks the phase with 3, so any higher bits are dropped.
     */
    public static final int LOGIN = 0;
    public static final int CONFIGURATION = 1;
    public static final int PLAY = 2;
    public static final int SNAPSHOT = 3;

    /**
     * Packs a snapshot's packets into one blob: {@code varint length, raw packet}
     * repeated.
     */
    public static byte[] packSnapshot(List<byte[]> packets) throws IOException {
        // Inverse of unpackSnapshot: two packets of 3 and 200 bytes give 0x03, the 3 bytes, 0xC8
        // 0x01, the 200 bytes, which is 206 bytes in all.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : packets) {
            writeVarLong(out, p.length);
            out.write(p);
        }
        return out.toByteArray();
    }

    /**
     * Walks the blob from packSnapshot, reading a length and then exactly that many bytes, until
     * the input runs out.
     */
    public static List<byte[]> unpackSnapshot(byte[] data) throws IOException {
        List<byte[]> out = new ArrayList<>();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        while (true) {
            long n = readVarLong(in);
            // -1 means the blob ended exactly at a packet boundary, which is the only normal exit;
            // a cut inside a length or a packet makes readUnsignedByte or readFully throw
            // EOFException instead.
            if (n < 0) break;
            // same reasoning as the stream: never trust a length to size an allocation up
            if (n > MAX_RECORD || n > data.length) {
                throw new IOException("Damaged snapshot: a packet of " + n + " bytes");
            }
            byte[] p = new byte[(int) n];
            in.readFully(p);
            out.add(p);
        }
        return out;
    }

    /** Hard ceiling on one record. Above it the stream is treated as damaged. */
    public static final int MAX_RECORD = 1 << 28;

    /** The metadata entry. */
    public static final class Meta {
        /**
         * Gson reads and writes these public fields by reflection, so a field's name is its JSON
         * key, and renaming one changes the file format.
         */
        public String format = FORMAT;
        public int version = VERSION;
        /** What wrote this file. */
        public String generator;
        public String minecraft;
        public int protocol;
        public String loader;
        public long date;
        public int duration;
        public boolean singleplayer;
        public String world;
        public String server;
        /** Who recorded this: the name, and their id. */
        public String recordedBy;
        public String recordedById;
        public List<String> players = new ArrayList<>();
        public int start;

        public String toJson() {
            return GSON.toJson(this);
        }

        public static Meta fromJson(String json) {
            // Gson can return null here, which is refused the same way as a wrong format tag.
            Meta m = GSON.fromJson(json, Meta.class);
            if (m == null || !FORMAT.equals(m.format)) {
                throw new IllegalArgumentException("not a Hindsight replay");
            }
            // a newer format is refused whole
            if (m.version > VERSION) {
                throw new IllegalArgumentException("made by a newer Hindsight (format "
                        + m.version + "): update Hindsight to watch it");
            }
            // players can come back null from the JSON; it is replaced by an empty list so callers
            // need no null check.
            if (m.players == null) m.players = new ArrayList<>();
            return m;
        }
    }

    /** A record read back: its phase, its time in the timeline and its data. */
    public record Rec(int phase, int time, byte[] data) {
    }

    /** Writes the packet stream. */
    public static final class Writer implements Closeable {

        private final DataOutputStream out;
        /**
         * Time of the previous record. It starts at 0, so the first record's delta is its absolute
         * time, which matches the Reader's starting time of 0.
         */
        private int lastTime;
        /**
         * Counts 4 header bytes per record whatever the two varints really take, which is why
         * bytes() is only approximate.
         */
        private long bytes;

        public Writer(Path file) throws IOException {
            // 64 KiB buffer: records reach the file only on flush or close, so the stream file
            // must be flushed or closed before Hsr.write copies it.
            this.out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(file), 1 << 16));
        }

        /** Appends a packet; timestamps are forced monotonic. Returns the time the record took. */
        public synchronized int write(int phase, int time, byte[] data, int offset, int length) throws IOException {
            // Clamping to lastTime keeps the delta non-negative: with lastTime 1000, a packet
            // stamped 990 is stored at 1000 with delta 0, and the returned 1000 tells the caller
            // where it landed. Every method locks the Writer, so records from several threads
            // never interleave mid-record.
            time = Math.max(time, lastTime);
            int delta = time - lastTime;
            lastTime = time;
            // Example: phase PLAY (2) arriving 50 after the last record gives header (50 << 2) | 2
            // = 202, written as the varint bytes 0xCA 0x01.
            writeVarLong(out, ((long) delta << 2) | (phase & 3));
            writeVarLong(out, length);
            out.write(data, offset, length);
            bytes += 4 + length;
            return time;
        }

        public synchronized int lastTime() {
            return lastTime;
        }

        /** Approximate bytes written so far. */
        public synchronized long bytes() {
            return bytes;
        }

        public synchronized void flush() throws IOException {
            out.flush();
        }

        @Override
        public synchronized void close() throws IOException {
            out.close();
        }
    }

    /** Reads the packet stream back one record at a time. */
    public static final class Reader implements Closeable {

        private final DataInputStream in;
        /**
         * Running sum of deltas starting at 0; the times are absolute only because reading always
         * begins at the first record of the stream.
         */
        private int time;

        public Reader(InputStream in) {
            this.in = new DataInputStream(new BufferedInputStream(in, 1 << 16));
        }

        /** Next record, or {@code null} at the end of the stream. */
        public Rec next() throws IOException {
            try {
                // Any EOF inside a record, whether in its header, its length or its data, is
                // caught below and reported as the end of stream, so a truncated last record is
                // dropped rather than raised.
                long header = readVarLong(in);
                if (header < 0) return null;
                long length = readVarLong(in);
                if (length < 0) return null;
                // Checked before allocating, so a corrupt length cannot request a huge array.
                if (length > MAX_RECORD) {
                    throw new IOException("Damaged replay: a record of " + length + " bytes");
                }
                byte[] data = new byte[(int) length];
                in.readFully(data);
                // Time advances only after the data was read in full; for example, headers 202 and
                // then 8 give times 50 (phase 2) and 52 (phase 0).
                time += (int) (header >>> 2);
                return new Rec((int) (header & 3), time, data);
            } catch (EOFException eof) {
                return null;
            }
        }

        @Override
        public void close() throws IOException {
            in.close();
        }
    }

    /**
     * Shared by Meta and the marker and camera encoders. HTML escaping is off so characters such
     * as < and & in names stay literal, and pretty printing keeps the entries readable by hand.
     */
    private static final Gson GSON = new GsonBuilder()
            .disableHtmlEscaping()
            .setPrettyPrinting()
            .create();

    /** An open .hsr. Holds the metadata and knows where everything lives. */
    public static final class Archive implements Closeable {

        public final Path path;
        public final Meta meta;
        private final ZipFile zip;

        public Archive(Path path) throws IOException {
            this.path = path;
            // The zip is opened before the metadata is checked, so every failure below has to
            // close it.
            this.zip = new ZipFile(path.toFile());
            // report what the file actually is instead, and do not leak the open handle
            try {
                byte[] json = entry(META);
                if (json == null) throw new IOException("Not a Hindsight replay (no " + META + ")");
                this.meta = Meta.fromJson(new String(json, StandardCharsets.UTF_8));
            } catch (IOException | RuntimeException e) {
                zip.close();
                // IOExceptions pass through unchanged. Anything else, such as the
                // IllegalArgumentException from Meta.fromJson or a Gson syntax error, is wrapped,
                // so callers only need to catch IOException.
                throw e instanceof IOException io ? io
                        : new IOException("Unreadable Hindsight replay: " + path.getFileName(), e);
            }
        }

        /**
         * Reads a whole entry into memory and returns null when the entry is absent; readMarkers
         * and readCamera accept that null and return empty results.
         */
        public byte[] entry(String name) throws IOException {
            ZipEntry e = zip.getEntry(name);
            if (e == null) {
                return null;
            }
            try (InputStream in = zip.getInputStream(e)) {
                return in.readAllBytes();
            }
        }

        /**
         * The Reader streams straight from the zip, so it works only while this Archive is open;
         * closing the ZipFile also closes the streams it handed out.
         */
        public Reader packets() throws IOException {
            ZipEntry e = zip.getEntry(STREAM);
            if (e == null) throw new IOException("No " + STREAM + " in " + path.getFileName());
            return new Reader(zip.getInputStream(e));
        }

        @Override
        public void close() throws IOException {
            zip.close();
        }
    }

    /** Writes a complete .hsr in one pass, atomically. */
    public static void write(Path target, Meta meta, Path stream, Map<String, byte[]> extras) throws IOException {
        // The zip is built in a sibling temp file and moved onto target only once it is fully
        // closed, so an existing replay at target is replaced only by a complete file.
        Path tmp = target.resolveSibling(target.getFileName() + ".writing");
        // parent() is null for a bare filename relative to the cwd, which would fail the create
        Files.createDirectories(target.toAbsolutePath().getParent());
        try (ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(Files.newOutputStream(tmp), 1 << 16))) {
            // Metadata goes first and the stream second; the extras follow in map order, which is
            // insertion order for a map from extras().
            put(zip, META, meta.toJson().getBytes(StandardCharsets.UTF_8));
            ZipEntry e = new ZipEntry(STREAM);
            zip.putNextEntry(e);
            // Copies the raw stream file byte for byte, so its Writer must already be flushed or
            // closed.
            Files.copy(stream, zip);
            zip.closeEntry();
            // A null value leaves that entry out. Keys must differ from META and STREAM, because
            // ZipOutputStream refuses a duplicate entry name.
            for (var en : extras.entrySet()) {
                if (en.getValue() != null) {
                    put(zip, en.getKey(), en.getValue());
                }
            }
        }
        Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
    }

    /** Rewrites the given entries, copying the rest unchanged. */
    public static void update(Path file, Map<String, byte[]> changed) throws IOException {
        // Uses the same temp-and-move pattern as write, with the temp file placed beside the file
        // being updated.
        Path tmp = file.resolveSibling(file.getFileName() + ".writing");
        try (ZipFile in = new ZipFile(file.toFile());
             ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(Files.newOutputStream(tmp), 1 << 16))) {
            Enumeration<? extends ZipEntry> entries = in.entries();
            while (entries.hasMoreElements()) {
                ZipEntry e = entries.nextElement();
                // Every changed name is skipped here, so mapping a name to null deletes that
                // entry, and a non-null value is written below instead of being duplicated.
                if (changed.containsKey(e.getName())) continue;
                // Only the name is carried over, so each copied entry is recompressed with the
                // output stream's default method.
                out.putNextEntry(new ZipEntry(e.getName()));
                try (InputStream data = in.getInputStream(e)) {
                    data.transferTo(out);
                }
                out.closeEntry();
            }
            for (var en : changed.entrySet()) {
                if (en.getValue() != null) put(out, en.getKey(), en.getValue());
            }
        }
        // The move runs only after the try block has closed both the source ZipFile and the temp
        // output.
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
    }

    private static void put(ZipOutputStream zip, String name, byte[] data) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
    }

    /**
     * Insertion-ordered, so extras land in the zip in the order they were put.
     */
    public static Map<String, byte[]> extras() {
        return new LinkedHashMap<>();
    }

    /** Reads markers.json. */
    public static List<Markers.Marker> readMarkers(byte[] json) {
        // Reads the flat shape that writeMarkers produces, not the nested one Markers.read
        // handles. time is required, a missing name stays null, missing coordinates read as 0, and
        // roll is always 0 because this shape has no roll.
        List<Markers.Marker> list = new ArrayList<>();
        if (json == null) return list;
        for (JsonElement el : JsonParser.parseString(new String(json, StandardCharsets.UTF_8)).getAsJsonArray()) {
            JsonObject o = el.getAsJsonObject();
            list.add(new Markers.Marker(o.get("time").getAsInt(),
                    o.has("name") ? o.get("name").getAsString() : null,
                    num(o, "x"), num(o, "y"), num(o, "z"),
                    (float) num(o, "yaw"), (float) num(o, "pitch"), 0));
        }
        // Sorted by time whatever order the file holds; writeMarkers keeps the list in the order
        // it is given.
        list.sort((a, b) -> Integer.compare(a.time(), b.time()));
        return list;
    }

    public static byte[] writeMarkers(List<Markers.Marker> markers) {
        // Roll is not written, so it reads back as 0 through readMarkers.
        JsonArray a = new JsonArray();
        for (Markers.Marker m : markers) {
            JsonObject o = new JsonObject();
            o.addProperty("time", m.time());
            if (m.name() != null) o.addProperty("name", m.name());
            o.addProperty("x", m.x());
            o.addProperty("y", m.y());
            o.addProperty("z", m.z());
            o.addProperty("yaw", m.yaw());
            o.addProperty("pitch", m.pitch());
            a.add(o);
        }
        return GSON.toJson(a).getBytes(StandardCharsets.UTF_8);
    }

    /** Camera timelines as JSON: the unnamed path as "current", the rest under "saved". */
    public static byte[] writeCamera(com.ralnobex.hindsight.core.replay.CameraPath.Timelines t) {
        JsonObject root = new JsonObject();
        JsonObject saved = new JsonObject();
        for (var e : t.paths.entrySet()) {
            // The empty key marks the current path, and map keys are unique, so there is at most
            // one. "saved" is written even when there are no named paths.
            if (e.getKey().isEmpty()) {
                root.add("current", pathJson(e.getValue()));
            } else {
                saved.add(e.getKey(), pathJson(e.getValue()));
            }
        }
        root.add("saved", saved);
        return GSON.toJson(root).getBytes(StandardCharsets.UTF_8);
    }

    public static com.ralnobex.hindsight.core.replay.CameraPath.Timelines readCamera(byte[] json) {
        var t = new com.ralnobex.hindsight.core.replay.CameraPath.Timelines();
        // A null input gives an empty Timelines. "current" goes back under the empty key, so a
        // write followed by a read keeps the same keys.
        if (json == null) return t;
        JsonObject root = JsonParser.parseString(new String(json, StandardCharsets.UTF_8)).getAsJsonObject();
        if (root.has("current")) t.paths.put("", pathFrom(root.getAsJsonObject("current")));
        if (root.has("saved")) {
            for (var e : root.getAsJsonObject("saved").entrySet()) {
                t.paths.put(e.getKey(), pathFrom(e.getValue().getAsJsonObject()));
            }
        }
        return t;
    }

    private static JsonObject pathJson(com.ralnobex.hindsight.core.replay.CameraPath p) {
        // pathFrom also calls sort(), so both sides of a round trip see the keys in the order
        // sort() leaves them.
        p.sort();
        JsonObject o = new JsonObject();
        // Enum names are lower-cased here and upper-cased in pathFrom before valueOf, so the JSON
        // spelling is read without regard to case.
        o.addProperty("interp", p.interp.name().toLowerCase());
        o.addProperty("alpha", p.alpha);
        if (p.shake > 0) o.addProperty("shake", p.shake);
        JsonArray time = new JsonArray();
        for (var k : p.time) {
            JsonObject t = new JsonObject();
            t.addProperty("video", k.video);
            t.addProperty("replay", k.replay);
            time.add(t);
        }
        o.add("time", time);
        JsonArray camera = new JsonArray();
        for (var k : p.camera) {
            JsonObject c = new JsonObject();
            c.addProperty("video", k.video);
            c.addProperty("x", k.x);
            c.addProperty("y", k.y);
            c.addProperty("z", k.z);
            c.addProperty("yaw", k.yaw);
            c.addProperty("pitch", k.pitch);
            // Optional fields are written only when they differ from their sentinel: roll 0, a
            // negative spectate, dayTime or follow, a NaN fov, or a null fixed. spectate is stored
            // under the key "watch".
            if (k.roll != 0) c.addProperty("roll", k.roll);
            if (k.spectate >= 0) c.addProperty("watch", k.spectate);
            if (!Float.isNaN(k.fov)) c.addProperty("fov", k.fov);
            if (k.dayTime >= 0) c.addProperty("dayTime", k.dayTime);
            // The follow offsets fx, fy and fz and the relative flag are written only together
            // with follow.
            if (k.follow >= 0) {
                c.addProperty("follow", k.follow);
                c.addProperty("fx", k.fx);
                c.addProperty("fy", k.fy);
                c.addProperty("fz", k.fz);
                if (k.followRelative) c.addProperty("relative", true);
            }
            // A per-key interp and alpha reuse the path-level key names, but inside the camera
            // object.
            if (k.fixed != null) {
                c.addProperty("interp", k.fixed.name().toLowerCase());
                c.addProperty("alpha", k.fixedAlpha);
            }
            camera.add(c);
        }
        o.add("camera", camera);
        return o;
    }

    private static com.ralnobex.hindsight.core.replay.CameraPath pathFrom(JsonObject o) {
        var p = new com.ralnobex.hindsight.core.replay.CameraPath();
        // An unknown interp name makes valueOf throw IllegalArgumentException.
        if (o.has("interp")) p.interp = com.ralnobex.hindsight.core.replay.CameraPath.Interp.valueOf(o.get("interp").getAsString().toUpperCase());
        if (o.has("alpha")) p.alpha = o.get("alpha").getAsDouble();
        if (o.has("shake")) p.shake = o.get("shake").getAsDouble();
        if (o.has("time")) {
            for (JsonElement el : o.getAsJsonArray("time")) {
                JsonObject t = el.getAsJsonObject();
                // video and replay are required in each time key; a missing one fails on getAsLong
                // or getAsInt.
                p.time.add(new com.ralnobex.hindsight.core.replay.CameraPath.TimeKey(t.get("video").getAsLong(), t.get("replay").getAsInt()));
            }
        }
        if (o.has("camera")) {
            for (JsonElement el : o.getAsJsonArray("camera")) {
                JsonObject c = el.getAsJsonObject();
                // Missing coordinates and roll read as 0 through num, which matches the omitted
                // roll in pathJson.
                var k = new com.ralnobex.hindsight.core.replay.CameraPath.CamKey(c.get("video").getAsLong(),
                        num(c, "x"), num(c, "y"), num(c, "z"),
                        (float) num(c, "yaw"), (float) num(c, "pitch"), (float) num(c, "roll"));
                // Absent optional keys leave whatever the CamKey constructor set, so a round trip
                // preserves the sentinels only if they are the constructor defaults.
                if (c.has("watch")) k.spectate = c.get("watch").getAsInt();
                if (c.has("fov")) k.fov = c.get("fov").getAsFloat();
                if (c.has("dayTime")) k.dayTime = c.get("dayTime").getAsLong();
                if (c.has("follow")) {
                    k.follow = c.get("follow").getAsInt();
                    k.fx = num(c, "fx");
                    k.fy = num(c, "fy");
                    k.fz = num(c, "fz");
                    k.followRelative = c.has("relative") && c.get("relative").getAsBoolean();
                }
                if (c.has("interp")) {
                    k.fixed = com.ralnobex.hindsight.core.replay.CameraPath.Interp.valueOf(c.get("interp").getAsString().toUpperCase());
                    // A key-level interp without an alpha falls back to 0.5.
                    k.fixedAlpha = c.has("alpha") ? c.get("alpha").getAsDouble() : 0.5;
                }
                p.camera.add(k);
            }
        }
        p.sort();
        return p;
    }

    /**
     * A missing key reads as 0, while a present non-numeric value throws from getAsDouble.
     */
    private static double num(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsDouble() : 0;
    }

    // ---------------------------------------------------------------- varints

    static void writeVarLong(OutputStream out, long value) throws IOException {
        // Writes 7 bits per byte, low group first, with 0x80 set on every byte except the last;
        // for example, 300 becomes 0xAC 0x02. The unsigned shift means a negative value also ends
        // after 10 bytes.
        while ((value & ~0x7FL) != 0) {
            out.write((int) (value & 0x7F | 0x80));
            value >>>= 7;
        }
        out.write((int) value);
    }

    /** Returns {@code -1} at a clean end of stream. */
    static long readVarLong(DataInputStream in) throws IOException {
        // -1 is returned only when no byte of the varint could be read; an EOF after the first
        // byte throws EOFException from readUnsignedByte.
        int first = in.read();
        if (first < 0) return -1;
        long value = first & 0x7F;
        if ((first & 0x80) == 0) return value;
        // At most ten bytes in total, which covers 64 bits; if the tenth byte still has its
        // continuation bit set, the value is rejected.
        for (int i = 1; i < 10; i++) {
            int b = in.readUnsignedByte();
            value |= (long) (b & 0x7F) << (7 * i);
            if ((b & 0x80) == 0) return value;
        }
        throw new IOException("VarLong too long");
    }
}
