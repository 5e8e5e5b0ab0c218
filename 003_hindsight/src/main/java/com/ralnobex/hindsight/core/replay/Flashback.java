/*
 * Reads and writes Flashback replay zips and the voice-chat payloads carried inside them. Archive
 * opens the zip, parses metadata.json into a chunk list, streams each chunk file through a
 * ChunkReader, and loads cached chunk packets one cache file at a time. Writer takes actions in
 * order: those before the first next_tick are buffered in memory as the snapshot part, later ones
 * go to a scratch data file, and chunk packets go to numbered cache files. finish then packs
 * everything into a single-chunk zip. The varint and string helpers at the end frame every id,
 * count and name on both sides.
 */
package com.ralnobex.hindsight.core.replay;

import com.google.gson.GsonBuilder;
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
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * The Flashback {@code .flashback} replay format: the action ids, the voice-chat payloads, and the
 * zip reader and writer.
 */
public final class Flashback {

    /** The magic number at the start of each chunk file. */
    public static final int MAGIC = 0xD780E884;

    /**
     * Action names as stored in a chunk's name table; the writer's numeric id for each is its
     * index in WRITTEN.
     */
    public static final String NEXT_TICK = "flashback:action/next_tick";
    public static final String GAME_PACKET = "flashback:action/game_packet";
    public static final String CONFIG_PACKET = "flashback:action/configuration_packet";
    public static final String CREATE_LOCAL_PLAYER = "flashback:action/create_local_player";
    public static final String MOVE_ENTITIES = "flashback:action/move_entities";
    public static final String LEVEL_CHUNK_CACHED = "flashback:action/level_chunk_cached";

    /**
     * Zip entry names: the metadata, and the prefix of the cache files, which are named by file
     * number alone.
     */
    public static final String META = "metadata.json";
    public static final String CACHE_DIR = "level_chunk_caches/";
    /**
     * Packets per cache file; cache index 23456 lives in file 2 at slot 3456.
     */
    public static final int CACHE_SIZE = 10_000;

    /** The Simple Voice Chat sound action. */
    public static final String VOICE = "flashback:action/simple_voice_chat_sound_optional";

    /** The action subset the writer emits. */
    public static final List<String> WRITTEN = List.of(
            NEXT_TICK, GAME_PACKET, CONFIG_PACKET, CREATE_LOCAL_PLAYER, MOVE_ENTITIES,
            LEVEL_CHUNK_CACHED, VOICE);

    /**
     * Encodes one voice participant as the bytes written after its action id: the 128 bit speaker
     * UUID as two longs, the samples as a varint length then one signed short each, then the mode
     * as one kind byte followed by its fields.
     */
    public static byte[] voicePayload(VoiceTrack.Piece p) {
        // The DataOutputStream writes big-endian, which voicePiece's DataInputStream reads back in
        // the same order.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeLong(p.speaker().getMostSignificantBits());
            out.writeLong(p.speaker().getLeastSignificantBits());
            writeVarInt(out, p.samples().length);
            for (short s : p.samples()) out.writeShort(s);
            // Kind 0 is written as mode byte 0 with no fields, kind 2 as mode 1 with position and
            // distance, and every other kind as mode 2 with whisper flag and distance.
            switch (p.kind()) {
                case 0 -> out.writeByte(0);
                case 2 -> {
                    out.writeByte(1);
                    out.writeDouble(p.x());
                    out.writeDouble(p.y());
                    out.writeDouble(p.z());
                    out.writeFloat(p.distance());
                }
                default -> {
                    out.writeByte(2);
                    out.writeBoolean(p.whispering());
                    out.writeFloat(p.distance());
                }
            }
        } catch (IOException e) {
            // ByteArrayOutputStream does not fail on write, so this only turns the checked
            // exception into an unchecked one.
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    /** Decodes a voice action payload into a voice participant, or null if it is damaged. */
    public static VoiceTrack.Piece voicePiece(byte[] payload, int time) {
        // Any read error or runtime failure (a truncated payload, or a negative sample count from
        // a five-byte varint) yields null instead of an exception.
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload))) {
            UUID who = new UUID(in.readLong(), in.readLong());
            short[] samples = new short[readVarInt(in)];
            for (int i = 0; i < samples.length; i++) samples[i] = in.readShort();
            // The inverse of voicePayload's mapping: mode 1 becomes kind 2 with a position, and
            // mode 2 becomes kind 1 with whisper and distance.
            return switch (in.readUnsignedByte()) {
                case 1 -> new VoiceTrack.Piece(time, 2, who,
                        in.readDouble(), in.readDouble(), in.readDouble(), in.readFloat(),
                        false, samples);
                case 2 -> {
                    boolean whisper = in.readBoolean();
                    yield new VoiceTrack.Piece(time, 1, who,
                            0, 0, 0, in.readFloat(), whisper, samples);
                }
                // Mode 0 and any unknown mode byte give kind 0 with zeroed fields, keeping the
                // samples.
                default -> new VoiceTrack.Piece(time, 0, who,
                        0, 0, 0, 0, false, samples);
            };
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private Flashback() {}

    /**
     * One decoded action: the name looked up in the chunk's table and its raw payload bytes.
     */
    public record Action(String name, byte[] payload) {}

    /** One chunk file listed in the metadata. */
    public record ChunkInfo(String file, int duration, boolean forcePlaySnapshot) {}

    /**
     * A Flashback replay zip. Reads the metadata on open and the chunk contents on demand.
     */
    public static final class Archive implements Closeable {
        public final Path path;
        public final JsonObject meta;
        public final List<ChunkInfo> chunks = new ArrayList<>();

        private final ZipFile zip;

        /**
         * Index of the cache file currently held in cache; -1 means none is loaded yet, so the
         * first lookup always loads.
         */
        private int cachedFile = -1;
        private List<byte[]> cache = List.of();

        /**
         * Every rejection path below closes the zip before throwing, so a failed open leaves no
         * file handle behind.
         */
        public Archive(Path path) throws IOException {
            this.path = path;
            this.zip = new ZipFile(path.toFile());
            ZipEntry metaEntry = zip.getEntry(META);
            if (metaEntry == null) {
                zip.close();
                throw new IOException("Not a Flashback replay (no metadata.json): "
                        + path.getFileName());
            }
            try (InputStream in = zip.getInputStream(metaEntry)) {
                this.meta = JsonParser.parseString(new String(in.readAllBytes(),
                        StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (RuntimeException | IOException e) {
                zip.close();
                throw new IOException("Unreadable metadata.json", e);
            }
            // Both keys must exist; the uuid value itself is not read here.
            if (!meta.has("chunks") || !meta.has("uuid")) {
                zip.close();
                throw new IOException("Not a Flashback replay (metadata has no chunks): "
                        + path.getFileName());
            }
            try {
                // Chunks are listed in the metadata's key order. A missing duration or a
                // non-object entry throws a runtime exception, which is reported as an
                // IOException.
                for (Map.Entry<String, JsonElement> e : meta.getAsJsonObject("chunks").entrySet()) {
                    JsonObject c = e.getValue().getAsJsonObject();
                    chunks.add(new ChunkInfo(e.getKey(),
                            c.get("duration").getAsInt(),
                            c.has("forcePlaySnapshot") && c.get("forcePlaySnapshot").getAsBoolean()));
                }
            } catch (RuntimeException e) {
                zip.close();
                throw new IOException("Unreadable chunk list in metadata.json: "
                        + path.getFileName(), e);
            }
        }

        /**
         * Returns null for an absent key or a JSON null; any other value goes through getAsString.
         */
        public String string(String key) {
            return meta.has(key) && !meta.get(key).isJsonNull() ? meta.get(key).getAsString() : null;
        }

        /**
         * Returns 0 for an absent key or a JSON null.
         */
        public int integer(String key) {
            return meta.has(key) && !meta.get(key).isJsonNull() ? meta.get(key).getAsInt() : 0;
        }

        /** The length of the recording in ticks, summed over the chunk list. */
        public int totalTicks() {
            int t = 0;
            for (ChunkInfo c : chunks) t += c.duration;
            return t;
        }

        /** Streams one chunk's action list. Read the chunks in order and close each reader. */
        public ChunkReader chunk(ChunkInfo info) throws IOException {
            ZipEntry e = zip.getEntry(info.file);
            if (e == null) throw new IOException("Missing chunk file " + info.file);
            return new ChunkReader(zip.getInputStream(e));
        }

        /** The i-th cached chunk's packet, or null if missing. */
        public byte[] cachedChunk(int index) throws IOException {
            // Only one cache file is held at a time, so reading indices in ascending order loads
            // each file once, while jumping back and forth reloads them. A missing cache file
            // leaves the cache empty, so every index in it returns null.
            int file = index / CACHE_SIZE;
            if (file != cachedFile) {
                cachedFile = file;
                cache = new ArrayList<>();
                ZipEntry e = zip.getEntry(CACHE_DIR + file);
                if (e != null) {
                    try (DataInputStream in = new DataInputStream(
                            new BufferedInputStream(zip.getInputStream(e), 1 << 16))) {
                        // Entries are an int length followed by that many bytes. A clean end of
                        // stream at a length boundary ends the file, while a short entry makes
                        // readFully throw.
                        while (true) {
                            int size;
                            try {
                                size = in.readInt();
                            } catch (EOFException end) {
                                break;
                            }
                            // Lengths are capped at 1 << 28 bytes, so a damaged length cannot
                            // request an unbounded array.
                            if (size < 0 || size > 1 << 28)
                                throw new IOException("Damaged Flashback cache: an entry of "
                                        + size + " bytes");
                            byte[] data = new byte[size];
                            in.readFully(data);
                            cache.add(data);
                        }
                    }
                }
            }
            int i = index % CACHE_SIZE;
            return i < cache.size() ? cache.get(i) : null;
        }

        @Override
        public void close() throws IOException {
            zip.close();
        }
    }

    /**
     * Reads one chunk file's actions streaming. Nothing of it is held in memory: the snapshot part
     * is skipped or read and handed on, the replay body one action at a time.
     */
    public static final class ChunkReader implements Closeable {
        /**
         * Chunk layout: magic int, varint name count, that many strings, int snapshot byte length,
         * then snapshot actions followed by body actions.
         */
        private final DataInputStream in;
        private final String[] names;
        /**
         * Bytes of the snapshot part not yet consumed by next() or skipSnapshot().
         */
        private long snapshotLeft;

        ChunkReader(InputStream raw) throws IOException {
            this.in = new DataInputStream(new BufferedInputStream(raw, 1 << 16));
            if (in.readInt() != MAGIC) throw new IOException("Not a Flashback chunk (bad magic)");
            names = new String[readVarInt(in)];
            for (int i = 0; i < names.length; i++) names[i] = readString(in);
            snapshotLeft = in.readInt();
            if (snapshotLeft < 0) throw new IOException("Bad snapshot length");
        }

        /** Whether {@link #next()} still reads the snapshot part. */
        public boolean inSnapshot() {
            return snapshotLeft > 0;
        }

        /** Skips whatever is left of the snapshot part. */
        public void skipSnapshot() throws IOException {
            // skipNBytes throws EOFException if the stream holds fewer bytes than the snapshot
            // length claims.
            in.skipNBytes(snapshotLeft);
            snapshotLeft = 0;
        }

        /** The next action, or null at the end of the chunk. */
        public Action next() throws IOException {
            int id;
            // An EOFException from a varint cut off after its first byte is also caught here, so
            // next() returns null for it as well.
            try {
                id = readVarIntOrEnd(in);
            } catch (EOFException e) {
                return null;
            }
            // A negative id, which a five-byte varint can produce, is also treated as the end.
            if (id < 0) return null;
            int length = in.readInt();
            if (length < 0 || length > 1 << 28)
                throw new IOException("Damaged Flashback replay: an action of "
                        + length + " bytes");
            byte[] payload = new byte[length];
            in.readFully(payload);
            // Subtracts the whole framed size of the action; for id 5 and a 12-byte payload that
            // is 1 + 4 + 12 = 17 bytes.
            if (snapshotLeft > 0) snapshotLeft -= varIntSize(id) + 4 + length;
            // The id is checked only after the payload is read, so the error is raised with the
            // stream already past the bad action.
            if (id >= names.length) throw new IOException("Action id " + id + " not in the table");
            return new Action(names[id], payload);
        }

        @Override
        public void close() throws IOException {
            in.close();
        }
    }

    /**
     * Writes one flashback archive action by action; the snapshot part is held in memory, the
     * rest goes to scratch files.
     */
    public static final class Writer implements Closeable {
        /**
         * Must be empty at construction, because close() deletes everything under it, the
         * directory itself included.
         */
        private final Path dir; // scratch: action data and caches, deleted on close

        /**
         * The snapshot part stays in memory because its byte length has to be written before its
         * contents.
         */
        private final ByteArrayOutputStream snapshot = new ByteArrayOutputStream();
        private final DataOutputStream data;
        private final Path dataFile;
        /**
         * Stream of the current cache file; it is replaced every CACHE_SIZE packets.
         */
        private DataOutputStream cacheOut;
        /**
         * Number of chunk packets written so far, which is also the next cache index.
         */
        private int cacheCount;
        private int ticks;
        /**
         * True until the first next_tick or an explicit endSnapshot; it never turns back on.
         */
        private boolean inSnapshot = true;
        /**
         * Maps each name to its index in WRITTEN, matching the name table that finish writes into
         * the chunk header.
         */
        private final Map<String, Integer> ids = new HashMap<>();

        /** @param dir an empty working directory the writer owns until {@link #close()}. */
        public Writer(Path dir) throws IOException {
            this.dir = dir;
            Files.createDirectories(dir.resolve("caches"));
            this.dataFile = dir.resolve("data.bin");
            this.data = new DataOutputStream(new BufferedOutputStream(
                    Files.newOutputStream(dataFile), 1 << 16));
            for (int i = 0; i < Flashback.WRITTEN.size(); i++) {
                ids.put(Flashback.WRITTEN.get(i), i);
            }
        }

        /** Ends the snapshot part. */
        public void endSnapshot() {
            inSnapshot = false;
        }

        /** Whether serialized actions belong to the snapshot part. */
        public boolean inSnapshot() {
            return inSnapshot;
        }

        /** One action, serialized with length framing. next_tick ends the snapshot part. */
        public void action(String name, byte[] payload) throws IOException {
            // next_tick ends the snapshot before it is written, so the first tick marker itself
            // lands in the body, not the snapshot.
            if (name.equals(Flashback.NEXT_TICK)) {
                endSnapshot();
                ticks++;
            }
            Integer id = ids.get(name);
            // Only names in WRITTEN can be encoded; anything else is rejected before any bytes are
            // written.
            if (id == null) throw new IllegalArgumentException(name);
            if (inSnapshot) {
                writeVarInt(snapshot, id);
                // The wrapper only adds big-endian int writing; it has no buffer, so nothing stays
                // unflushed in it.
                new DataOutputStream(snapshot).writeInt(payload.length);
                snapshot.write(payload);
            } else {
                writeVarInt(data, id);
                data.writeInt(payload.length);
                data.write(payload);
            }
        }

        /** A bare tick marker. */
        public void nextTick() throws IOException {
            action(NEXT_TICK, new byte[0]);
        }

        /**
         * One chunk packet: written to the cache and recorded as a level_chunk_cached action
         * carrying its cache index.
         */
        public void chunk(byte[] packet) throws IOException {
            int index = cacheCount++;
            // Index 0 opens caches/0, and index 10000 closes that file and opens caches/1.
            if (index % Flashback.CACHE_SIZE == 0) {
                if (cacheOut != null) cacheOut.close();
                cacheOut = new DataOutputStream(new BufferedOutputStream(
                        Files.newOutputStream(dir.resolve("caches")
                                .resolve(Integer.toString(index / Flashback.CACHE_SIZE))),
                        1 << 16));
            }
            cacheOut.writeInt(packet.length);
            cacheOut.write(packet);
            // The capacity of 5 is the longest varint an int can need.
            ByteArrayOutputStream p = new ByteArrayOutputStream(5);
            writeVarInt(p, index);
            // The cache-index action follows the snapshot state like any other action, so chunks
            // sent before the first tick land in the snapshot.
            action(LEVEL_CHUNK_CACHED, p.toByteArray());
        }

        public int ticks() {
            return ticks;
        }

        /**
         * Assembles the .flashback zip: metadata first, then the chunk with its cache files, then
         * the optional icon, written to a temporary file and moved into place.
         */
        public void finish(Path target, JsonObject meta, byte[] icon) throws IOException {
            // Guarantees at least one tick, so the chunk's duration is never 0.
            if (ticks == 0) nextTick();
            // Closing flushes the buffered body to disk before it is copied into the zip below.
            data.close();
            if (cacheOut != null) cacheOut.close();

            JsonObject chunks = new JsonObject();
            JsonObject c0 = new JsonObject();
            c0.addProperty("duration", ticks);
            c0.addProperty("forcePlaySnapshot", false);
            chunks.add("c0.flashback", c0);
            // The caller's meta object is changed in place, and any chunks or total_ticks it
            // already had are overwritten.
            meta.add("chunks", chunks);
            meta.addProperty("total_ticks", ticks);

            // Building under a sibling name and moving at the end means the target path never
            // holds a half-written zip.
            Path tmp = target.resolveSibling(target.getFileName() + ".writing");
            Files.createDirectories(target.toAbsolutePath().getParent());
            try (ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(
                    Files.newOutputStream(tmp), 1 << 16))) {
                // Level 1 is the fastest deflate setting.
                zip.setLevel(1);
                zip.putNextEntry(new ZipEntry(Flashback.META));
                zip.write(new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create()
                        .toJson(meta).getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();

                zip.putNextEntry(new ZipEntry("c0.flashback"));
                // Header, then the in-memory snapshot, then the copied body file form one
                // continuous chunk entry, in the layout ChunkReader expects.
                DataOutputStream out = new DataOutputStream(zip);
                out.writeInt(Flashback.MAGIC);
                writeVarInt(out, Flashback.WRITTEN.size());
                for (String name : Flashback.WRITTEN) writeString(out, name);
                // This length becomes ChunkReader's snapshotLeft, which is how a reader can skip
                // the snapshot part.
                out.writeInt(snapshot.size());
                snapshot.writeTo(out);
                // The flush pushes the header and snapshot into the zip before Files.copy writes
                // the body straight into it, which keeps the bytes in order.
                out.flush();
                Files.copy(dataFile, zip);
                zip.closeEntry();

                // One entry per started cache file: cacheCount 10001 gives files 0 and 1, and 0
                // gives none.
                for (int f = 0; f * Flashback.CACHE_SIZE < cacheCount; f++) {
                    zip.putNextEntry(new ZipEntry(Flashback.CACHE_DIR + f));
                    Files.copy(dir.resolve("caches").resolve(Integer.toString(f)), zip);
                    zip.closeEntry();
                }
                if (icon != null) {
                    zip.putNextEntry(new ZipEntry("icon.png"));
                    zip.write(icon);
                    zip.closeEntry();
                }
            }
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
        }

        /** Deletes the scratch files. */
        @Override
        public void close() throws IOException {
            // Closing streams that finish already closed again is allowed here; the streams must
            // be closed before their files can be deleted.
            data.close();
            if (cacheOut != null) cacheOut.close();
            try (Stream<Path> files = Files.walk(dir)) {
                // Reverse path order puts children before their parents, so each directory is
                // empty by the time it is deleted.
                for (Path p : files.sorted(Comparator.reverseOrder()).toList()) {
                    Files.deleteIfExists(p);
                }
            }
        }
    }

    /** Writes a VarInt. */
    public static void writeVarInt(OutputStream out, int value) throws IOException {
        // Shares the varint encoder with the Mcpr code.
        Mcpr.writeVarInt(out, value);
    }

    /**
     * Bytes needed for a varint of 7-bit groups: 127 needs 1, 300 needs 2, and any negative value
     * needs 5.
     */
    static int varIntSize(int value) {
        int n = 1;
        while ((value & ~0x7F) != 0) {
            n++;
            value >>>= 7;
        }
        return n;
    }

    public static int readVarInt(DataInputStream in) throws IOException {
        // Reads at most five bytes, least significant 7-bit group first; a stream ending inside
        // the varint throws EOFException.
        int value = 0;
        for (int i = 0; i < 5; i++) {
            int b = in.readUnsignedByte();
            value |= (b & 0x7F) << (7 * i);
            if ((b & 0x80) == 0) return value;
        }
        throw new IOException("VarInt too long");
    }

    /** An id position: the end of the stream is a clean end (-1), a torn varint is damage. */
    private static int readVarIntOrEnd(DataInputStream in) throws IOException {
        // Only an end of stream before the first byte counts as a clean end; after that, bytes are
        // required just as in readVarInt.
        int first = in.read();
        if (first < 0) return -1;
        int value = first & 0x7F;
        if ((first & 0x80) == 0) return value;
        for (int i = 1; i < 5; i++) {
            int b = in.readUnsignedByte();
            value |= (b & 0x7F) << (7 * i);
            if ((b & 0x80) == 0) return value;
        }
        throw new IOException("VarInt too long");
    }

    public static String readString(DataInputStream in) throws IOException {
        // A varint byte length followed by that many UTF-8 bytes, the format writeString produces.
        byte[] b = new byte[readVarInt(in)];
        in.readFully(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    public static void writeString(OutputStream out, String s) throws IOException {
        // The prefix counts UTF-8 bytes, not chars, so it matches what readString reads back.
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        writeVarInt(out, b.length);
        out.write(b);
    }
}
