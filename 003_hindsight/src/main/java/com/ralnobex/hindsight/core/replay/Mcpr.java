/*
 * Reads and writes ReplayMod .mcpr archives, which are zips with metadata, a packet stream and its
 * checksum. Writer streams packets into a raw recording file and computes its CRC32 as the bytes
 * pass through. The static write method then packs that file, a Meta, the CRC and any extra
 * entries into a zip. Archive opens an existing zip, checks metaData.json and the format, and
 * hands out entries and a Reader that yields packets one at a time. update rewrites an archive
 * with chosen entries swapped or dropped, and the varint helpers encode and decode packet ids.
 */
package com.ralnobex.hindsight.core.replay;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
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
import java.util.zip.CRC32;
import java.util.zip.CheckedOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * ReplayMod's .mcpr format: a zip holding metaData.json, the packet stream
 * recording.tmcpr and its checksum, plus optional extra entries.
 */
public final class Mcpr
{
    private Mcpr() {}

    public static final String META = "metaData.json";
    public static final String RECORDING = "recording.tmcpr";
    public static final String CRC = "recording.tmcpr.crc32";
    public static final String MARKERS = "markers.json";
    public static final String TIMELINES = "timelines.json";
    public static final String MODS = "mods.json";
    public static final String THUMB = "thumb.jpg";
    public static final String EXTENSION = ".mcpr";

    /**
     * Shared by Meta and modsJson; with HTML escaping off, characters such as < > = & in server or
     * mod names are written literally instead of as unicode escapes.
     */
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /** The contents of metaData.json; fields are written in declaration order. */
    public static final class Meta
    {
        public boolean singleplayer;
        public String serverName;
        public String customServerName;
        public int duration;
        public long date;
        public String mcversion;
        /**
         * Archive rejects any file whose fileFormat is not exactly "MCPR".
         */
        public String fileFormat = "MCPR";
        /**
         * A version of 14 or higher makes Archive.startsAtLogin return true.
         */
        public int fileFormatVersion = 14;
        public int protocol;
        public String generator;
        public int selfId = -1;
        public List<String> players = new ArrayList<>();

        public String toJson()
        {
            return GSON.toJson(this);
        }

        public static Meta fromJson(String json)
        {
            // Gson returns null for empty input, so that case is turned into an exception here
            // rather than returned.
            Meta meta = GSON.fromJson(json, Meta.class);
            if (meta == null) throw new IllegalArgumentException("empty metaData.json");
            // A missing players array becomes an empty list, so callers can iterate without a null
            // check.
            if (meta.players == null) meta.players = new ArrayList<>();
            return meta;
        }
    }

    /** One packet: its time in the recording and its bytes. */
    public record Rec(int time, byte[] data) {}

    /** Writes a .tmcpr stream, keeping its CRC32 as it goes. */
    public static final class Writer implements Closeable
    {
        private final CRC32 crc = new CRC32();
        private final DataOutputStream out;
        private int lastTime;
        private long bytes;

        public Writer(Path file) throws IOException
        {
            // The checksum stream sits above the buffer, so crc() covers every byte handed to
            // write, even bytes not yet flushed to disk.
            out = new DataOutputStream(new CheckedOutputStream(
                    new BufferedOutputStream(Files.newOutputStream(file), 64 * 1024), crc));
        }

        /** Writes one packet; times never go backwards. Returns the time written. */
        public synchronized int write(int time, byte[] data, int offset, int length) throws IOException
        {
            // Clamps time to the last one written; e.g. after 500, write(480, …) stores 500.
            // Because lastTime starts at 0, a negative first time is stored as 0, and Reader would
            // otherwise take a negative time as the end.
            time = Math.max(time, lastTime);
            lastTime = time;
            out.writeInt(time);
            out.writeInt(length);
            out.write(data, offset, length);
            // Each record is a 4-byte time, a 4-byte length and the payload, so a 100-byte packet
            // adds 108.
            bytes += 8 + length;
            return time;
        }

        public synchronized int lastTime()
        {
            return lastTime;
        }

        public synchronized long bytes()
        {
            return bytes;
        }

        public synchronized long crc()
        {
            return crc.getValue();
        }

        public synchronized void flush() throws IOException
        {
            out.flush();
        }

        @Override
        public synchronized void close() throws IOException
        {
            out.close();
        }
    }

    /** Reads a .tmcpr a packet at a time in one pass. */
    public static final class Reader implements Closeable
    {
        private final DataInputStream in;

        public Reader(InputStream in)
        {
            this.in = new DataInputStream(new BufferedInputStream(in, 64 * 1024));
        }

        /** The next packet, or null at the end. A damaged tail reads as the end. */
        public Rec next() throws IOException
        {
            int time;
            int length;
            while (true)
            {
                try
                {
                    time = in.readInt();
                    length = in.readInt();
                }
                catch (EOFException eof)
                {
                    return null;
                }
                if (time < 0 || length < 0) return null;
                // Caps the allocation at 268,435,456 bytes, so a corrupted length fails with an
                // error instead of trying to allocate a huge array.
                if (length > 256 * 1024 * 1024)
                    throw new IOException("Damaged replay: a packet of " + length + " bytes");
                // A zero-length record carries no packet and is skipped, so the loop reads the
                // following header.
                if (length == 0) continue; // empty packets are skipped
                byte[] data = new byte[length];
                try
                {
                    in.readFully(data);
                }
                catch (EOFException eof)
                {
                    return null;
                }
                return new Rec(time, data);
            }
        }

        @Override
        public void close() throws IOException
        {
            in.close();
        }
    }

    /**
     * An open archive. The zip stays open, and the recording streams on demand.
     */
    public static final class Archive implements Closeable
    {
        public final Path path;
        public final Meta meta;
        private final ZipFile zip;

        public Archive(Path path) throws IOException
        {
            this.path = path;
            // Every failure path below closes the zip before throwing, so a rejected file does not
            // keep its handle open. The checks run in order: entry present, JSON readable, then
            // format name.
            this.zip = new ZipFile(path.toFile());
            byte[] meta;
            try
            {
                meta = entry(Mcpr.META);
            }
            catch (IOException | RuntimeException damaged) { zip.close(); throw damaged; }
            if (meta == null)
            {
                zip.close();
                throw new IOException("Not a replay file (no metaData.json): " + path.getFileName());
            }
            try
            {
                this.meta = Meta.fromJson(new String(meta, StandardCharsets.UTF_8));
            }
            catch (RuntimeException damaged) { zip.close(); throw new IOException("Unreadable metaData.json in " + path.getFileName(), damaged); }
            if (!"MCPR".equals(this.meta.fileFormat))
            {
                zip.close();
                throw new IOException("Unknown replay format " + this.meta.fileFormat);
            }
        }

        /** An entry's bytes, or null when the entry is absent. */
        public byte[] entry(String name) throws IOException
        {
            // Reads the whole entry into memory.
            ZipEntry e = zip.getEntry(name);
            if (e == null) return null;
            try (InputStream in = zip.getInputStream(e))
            {
                return in.readAllBytes();
            }
        }

        /** The recording, streamed; the caller closes the reader, Archive closes the rest. */
        public Reader packets() throws IOException
        {
            // Each call opens a fresh stream, so every Reader starts from the first packet.
            ZipEntry e = zip.getEntry(Mcpr.RECORDING);
            if (e == null) throw new IOException("No recording.tmcpr in " + path.getFileName());
            return new Reader(zip.getInputStream(e));
        }

        /** True when the recording begins at login: file format 14 and later. */
        public boolean startsAtLogin()
        {
            return meta.fileFormatVersion >= 14;
        }

        @Override
        public void close() throws IOException
        {
            zip.close();
        }
    }

    /**
     * Writes an archive through a temporary file next to the target. The crc is
     * the recording's checksum, stored as its own entry.
     */
    public static void write(Path target, Meta meta, Path recording, long crc,
                             Map<String, byte[]> extras) throws IOException
    {
        // For example, "a.mcpr" is built as "a.mcpr.writing" in the same directory and then moved
        // over the target.
        Path tmp = target.resolveSibling(target.getFileName() + ".writing");
        Files.createDirectories(target.toAbsolutePath().getParent());
        try (ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(Files.newOutputStream(tmp), 64 * 1024)))
        {
            // Entries go in this order: metadata, recording, checksum, extras. An extra that
            // reuses one of those names makes ZipOutputStream throw on the duplicate entry.
            put(zip, META, meta.toJson().getBytes(StandardCharsets.UTF_8));

            zip.putNextEntry(new ZipEntry(RECORDING));
            // The recording file is copied as it stands on disk, so its Writer must be closed
            // first, or bytes still in its 64 KiB buffer are missing and will not match crc.
            Files.copy(recording, zip);
            zip.closeEntry();

            // The checksum is stored as decimal text.
            put(zip, CRC, Long.toString(crc).getBytes(StandardCharsets.UTF_8));
            for (Map.Entry<String, byte[]> extra : extras.entrySet())
                put(zip, extra.getKey(), extra.getValue());
        }
        // The move runs only after try-with-resources has closed the zip. A failure mid-write
        // therefore leaves the old target intact, with a .writing file beside it.
        Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Rewrites an archive with the changed entries replaced; an entry mapped to
     * null is removed. Everything else is copied across unchanged.
     */
    public static void update(Path file, Map<String, byte[]> changed) throws IOException
    {
        Path tmp = file.resolveSibling(file.getFileName() + ".writing");
        // Both the source zip and the output are closed before the move below, so the original
        // file is replaced only once it is no longer open.
        try (ZipFile in = new ZipFile(file.toFile());
             ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(Files.newOutputStream(tmp), 64 * 1024)))
        {
            Enumeration<? extends ZipEntry> entries = in.entries();
            while (entries.hasMoreElements())
            {
                ZipEntry e = entries.nextElement();
                // Changed names are skipped here and re-added after the loop, which avoids
                // duplicate entries. A name in changed that the archive lacks is simply added.
                if (changed.containsKey(e.getName())) continue;
                // A fresh ZipEntry carries only the name, so copied entries are recompressed with
                // default settings rather than keeping their original entry metadata.
                out.putNextEntry(new ZipEntry(e.getName()));
                try (InputStream data = in.getInputStream(e))
                {
                    data.transferTo(out);
                }
                out.closeEntry();
            }
            for (Map.Entry<String, byte[]> e : changed.entrySet())
                if (e.getValue() != null) put(out, e.getKey(), e.getValue());
        }
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
    }

    private static void put(ZipOutputStream zip, String name, byte[] data) throws IOException
    {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
    }

    /**
     * A mods.json listing the given mods as required; each id maps to
     * {name, version}.
     */
    public static byte[] modsJson(Map<String, String[]> requiredMods)
    {
        // Each value needs at least two elements, [0] the name and [1] the version. For example,
        // {"foo": ["Foo", "1.2"]} gives
        // {"requiredMods":[{"modID":"foo","modName":"Foo","modVersion":"1.2"}]}, and LinkedHashMap
        // keeps that key order.
        List<Map<String, String>> list = new ArrayList<>();
        for (Map.Entry<String, String[]> e : requiredMods.entrySet())
        {
            Map<String, String> m = new LinkedHashMap<>();
            m.put("modID", e.getKey());
            m.put("modName", e.getValue()[0]);
            m.put("modVersion", e.getValue()[1]);
            list.add(m);
        }
        return GSON.toJson(Map.of("requiredMods", list)).getBytes(StandardCharsets.UTF_8);
    }

    // ---------------------------------------------------------------- wire helpers

    public static void writeVarInt(OutputStream out, int value) throws IOException
    {
        // Emits seven bits per byte, low bits first, and sets the high bit on every byte but the
        // last. For example, 300 gives 0xAC 0x02. The unsigned shift makes negative values end
        // after five bytes.
        while ((value & 0xFFFFFF80) != 0)
        {
            out.write((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.write(value);
    }

    /** The leading varint of a packet, its id, or -1 if it is malformed. */
    public static int packetId(byte[] data)
    {
        // Decodes the same layout as writeVarInt; {0xAC, 0x02} gives 300. It returns -1 for empty
        // data or when the first five bytes all carry the continuation bit.
        int value = 0;
        for (int i = 0; i < 5 && i < data.length; i++)
        {
            value |= (data[i] & 0x7F) << (7 * i);
            if ((data[i] & 0x80) == 0) return value;
        }
        return -1;
    }
}
