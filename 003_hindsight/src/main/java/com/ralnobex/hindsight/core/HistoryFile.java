package com.ralnobex.hindsight.core;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

/**
 * One history file: a sequence of segment records ({@link Segment}) with no index of its own.
 * Segments are located by scanning the 72-byte headers and seeking, so a record can be read or
 * dropped without decoding any body it does not need.
 */
public final class HistoryFile {

    /** A segment's position in the file paired with the header found there; the body is not held. */
    public record Entry(long offset, Segment.Header header) {}

    private final Path path;
    private List<Entry> entries;
    private boolean newer;

    public HistoryFile(Path path) {
        this.path = path;
    }

    public Path path() {
        return path;
    }

    /**
     * The segments in file order. Populated by one scan then cached; {@link #append} keeps the
     * cache current.
     */
    public List<Entry> entries() throws IOException {
        if (entries == null) {
            entries = scan();
        }
        return Collections.unmodifiableList(entries);
    }

    public long size() throws IOException {
        return Files.exists(path) ? Files.size(path) : 0L;
    }

    /**
     * Append a segment as one self-framed record. An empty segment is not recorded.
     */
    public void append(Segment segment) throws IOException {
        if (segment.isEmpty()) {
            return;
        }
        // Loads the cache and sets the newer flag before it is checked. The scan also truncates a
        // damaged tail, so the size read below is a record boundary.
        entries();
        if (newer) {
            // A file scan stops where it stops understanding; appending past a foreign record would
            // strand this segment out of reach behind it.
            throw new IOException(path.getFileName() + " was written by a newer Hindsight; not adding to it");
        }
        Files.createDirectories(path.getParent());
        // The new record starts at the current end of file. The same offset goes into the cached
        // entry and is where a failed write is cut back to.
        long offset = size();
        byte[] body = segment.encodeBody();
        Segment.Header header = segment.header(body.length);
        try (OutputStream out = new BufferedOutputStream(
                Files.newOutputStream(path,
                        StandardOpenOption.CREATE,
                        StandardOpenOption.APPEND,
                        StandardOpenOption.WRITE))) {
            DataOutputStream data = new DataOutputStream(out);
            header.write(data);
            data.write(body);
        } catch (IOException e) {
            // Undo a partial record, or the next scan would stop here and strand every segment
            // appended after this one.
            try (FileChannel ch = FileChannel.open(path, StandardOpenOption.WRITE)) {
                ch.truncate(offset);
            } catch (IOException ignored) {
                // Truncating failed too; nothing more can be done from here.
            }
            throw e;
        }
        // Reached only after the stream closed without error, so a failed append never leaves the
        // cache listing a record the file lacks.
        entries.add(new Entry(offset, header));
    }

    /** Read and decode one segment's body. */
    public Segment read(Entry entry) throws IOException {
        try (FileChannel ch = FileChannel.open(path, StandardOpenOption.READ)) {
            ByteBuffer buf = ByteBuffer.allocate(entry.header().bodyLength());
            // The body follows the 72-byte header.
            ch.position(entry.offset() + Segment.Header.SIZE);
            // One read may fill only part of the buffer. End of file before the body is full means
            // the record is cut short.
            while (buf.hasRemaining()) {
                if (ch.read(buf) < 0) {
                    throw new IOException("Segment cut short in " + path);
                }
            }
            return Segment.decodeBody(buf.array(), entry.header().format());
        }
    }

    /**
     * Keep exactly the segments {@code keep} accepts, copying the survivors into a fresh file and
     * swapping it in over this one. Returns the bytes reclaimed.
     *
     * <p>Not in place, so that an interrupted swap leaves the old file whole.
     */
    public long retain(Predicate<Entry> keep) throws IOException {
        List<Entry> all = new ArrayList<>(entries());
        if (newer) {
            // Rewriting would drop every record past the point of misunderstanding, which is data
            // a newer Hindsight may have written and this one cannot read.
            return 0;
        }
        List<Entry> kept = all.stream().filter(keep).toList();
        // Nothing to drop, so the file is left as it is rather than copied.
        if (kept.size() == all.size()) {
            return 0;
        }
        long before = size();
        if (kept.isEmpty()) {
            // With no survivors the file is removed instead of rewritten empty; size() then
            // reports 0.
            Files.deleteIfExists(path);
            entries = new ArrayList<>();
            return before;
        }
        // The temporary file sits beside the original so the move stays on one file system, which
        // ATOMIC_MOVE needs.
        Path tmp = path.resolveSibling(path.getFileName() + ".tmp");
        List<Entry> rewritten = new ArrayList<>();
        try (FileChannel in = FileChannel.open(path, StandardOpenOption.READ);
                FileChannel out = FileChannel.open(tmp,
                        StandardOpenOption.CREATE,
                        StandardOpenOption.TRUNCATE_EXISTING,
                        StandardOpenOption.WRITE)) {
            for (Entry e : kept) {
                long length = Segment.Header.SIZE + (long) e.header().bodyLength();
                long newOffset = out.position();
                // transferTo may copy fewer bytes than asked, so loop until the whole header and
                // body are across.
                for (long done = 0; done < length; ) {
                    done += in.transferTo(e.offset() + done, length - done, out);
                }
                // The next record's offset is taken from out.position(), so it must sit exactly at
                // the end of this one.
                out.position(newOffset + length);
                rewritten.add(new Entry(newOffset, e.header()));
            }
        }
        Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        entries = rewritten;
        // For example, 10000 bytes before and 6400 after reclaims 3600.
        return before - size();
    }

    /**
     * Walk the headers, collecting entries until the first record that will not parse.
     *
     * <p>A damaged tail is truncated. A record whose format this Hindsight cannot read marks the
     * file as written by a newer version, and the file is left untouched.
     */
    private List<Entry> scan() throws IOException {
        List<Entry> found = new ArrayList<>();
        if (!Files.exists(path)) {
            return found;
        }
        long fileSize = Files.size(path);
        long offset = 0;
        try (FileChannel ch = FileChannel.open(path, StandardOpenOption.READ)) {
            ByteBuffer head = ByteBuffer.allocate(Segment.Header.SIZE);
            // Only a full 72-byte header is tried. A shorter remainder counts as tail and is
            // truncated below.
            while (offset + Segment.Header.SIZE <= fileSize) {
                head.clear();
                ch.position(offset);
                while (head.hasRemaining()) {
                    if (ch.read(head) < 0) {
                        break;
                    }
                }
                Segment.Header header;
                try {
                    header = Segment.Header.read(
                            new DataInputStream(new ByteArrayInputStream(head.array())));
                } catch (IOException e) {
                    // An unknown format is recognised only by this message prefix. If
                    // Segment.Header.read words it differently, a newer record is taken for damage
                    // and truncated.
                    if (String.valueOf(e.getMessage()).startsWith("Unknown segment format")) {
                        // A record this Hindsight cannot read: stop without truncating, so a newer
                        // version does not lose what it wrote.
                        newer = true;
                        return found;
                    }
                    break;
                }
                long end = offset + Segment.Header.SIZE + header.bodyLength();
                // A negative length or a body running past the end of file is treated as damage,
                // and the scan stops here.
                if (header.bodyLength() < 0 || end > fileSize) {
                    break;
                }
                found.add(new Entry(offset, header));
                offset = end;
            }
        }
        // offset is the end of the last whole record, so everything after it goes.
        if (offset < fileSize) {
            // Unparseable tail: a crash mid-write or damage.
            try (FileChannel ch = FileChannel.open(path, StandardOpenOption.WRITE)) {
                ch.truncate(offset);
            }
        }
        return found;
    }
}
