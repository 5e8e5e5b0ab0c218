package com.ralnobex.hindsight.core.replay;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;

/**
 * Marks an mp4 as a 360 video by adding a <i>uuid</i> box with the
 * spherical-video XML to its video track.
 *
 * Inserting the box inside <i>moov</i> moves any media after it, so the chunk
 * offsets are counted up by the box's size. The file is rebuilt into a
 * temporary file and moved over the original.
 */
public final class Spherical
{
    private Spherical() {}

    /** The uuid that identifies the spherical-video XML box. */
    private static final byte[] UUID = {
        (byte) 0xFF, (byte) 0xCC, (byte) 0x82, (byte) 0x63, (byte) 0xF8, (byte) 0x55,
        (byte) 0x4A, (byte) 0x93, (byte) 0x88, (byte) 0x14, (byte) 0x58, (byte) 0x7A,
        (byte) 0x02, (byte) 0x52, (byte) 0x1F, (byte) 0xDD};

    /** The spherical-video metadata written into the box. */
    private static final String XML = "<?xml version=\"1.0\"?><rdf:SphericalVideo\n"
            + "xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"\n"
            + "xmlns:GSpherical=\"http://ns.google.com/videos/1.0/spherical/\">"
            + "<GSpherical:Spherical>true</GSpherical:Spherical>"
            + "<GSpherical:Stitched>true</GSpherical:Stitched>"
            + "<GSpherical:StitchingSoftware>Hindsight</GSpherical:StitchingSoftware>"
            + "<GSpherical:ProjectionType>equirectangular</GSpherical:ProjectionType>"
            + "</rdf:SphericalVideo>";

    /**
     * Mark the file in {@code file} as equirectangular.
     *
     * Reads only the top-level box headers to find {@code moov} and
     * {@code mdat}, then rebuilds the file with the box inserted. Returns false
     * on any anomaly.
     */
    public static boolean inject(Path file) throws IOException
    {
        long moovAt = -1;
        long moovSize = 0;
        long mdatAt = -1;
        try (FileChannel in = FileChannel.open(file, StandardOpenOption.READ))
        {
            long length = in.size();
            // Room for a 4-byte size, a 4-byte type and an 8-byte large size.
            ByteBuffer header = ByteBuffer.allocate(16);
            long at = 0;
            while (at + 8 <= length)
            {
                header.clear();
                in.read(header, at);
                long size = Integer.toUnsignedLong(header.getInt(0));
                String type = new String(header.array(), 4, 4, StandardCharsets.ISO_8859_1);
                // A size of 1 means a 64-bit size follows the type; 0 means the box runs to the
                // end of the file.
                if (size == 1) size = header.getLong(8);
                else if (size == 0) size = length - at;
                // A box smaller than its own header would stall or reverse the scan.
                if (size < 8) return false;
                if (type.equals("moov")) { moovAt = at; moovSize = size; }
                if (type.equals("mdat")) mdatAt = at;
                at += size;
            }
            // The whole moov, plus the box, has to fit in a byte array.
            if (moovAt < 0 || moovSize > 2147479551L) return false;

            byte[] moov = new byte[(int) moovSize];
            ByteBuffer m = ByteBuffer.wrap(moov);
            while (m.hasRemaining()) if (in.read(m, moovAt + m.position()) < 0) return false;
            m.clear();

            // The box goes at the end of the video trak.
            int trakAt = videoTrak(m, moov, 8, moov.length);
            if (trakAt < 0) return false;

            byte[] xml = XML.getBytes(StandardCharsets.UTF_8);
            // 8 bytes of header, 16 of uuid, then the XML.
            int boxSize = 8 + 16 + xml.length;
            ByteBuffer box = ByteBuffer.allocate(boxSize);
            box.putInt(boxSize).put("uuid".getBytes(StandardCharsets.ISO_8859_1))
               .put(UUID).put(xml);

            // When mdat follows moov, growing moov moves the media, so every
            // chunk offset grows by the box size.
            int insertAt = trakAt + m.getInt(trakAt);
            // When mdat comes before moov, the media does not move and the offsets stay as they
            // are. The shift runs on the moov bytes before the box is added; the box holds no
            // offsets.
            if (mdatAt > moovAt) shiftOffsets(m, moov, 8, moov.length, boxSize);

            m.putInt(trakAt, m.getInt(trakAt) + boxSize);
            // Both the trak and moov sizes grow by the box, so readers still see well-formed
            // nesting.
            m.putInt(0, (int) moovSize + boxSize);

            Path tmp = file.resolveSibling(file.getFileName() + ".360");
            try (FileChannel out = FileChannel.open(tmp, StandardOpenOption.CREATE,
                                                    StandardOpenOption.TRUNCATE_EXISTING,
                                                    StandardOpenOption.WRITE))
            {
                // Output is everything before moov, moov up to the trak's end, the new box, the
                // rest of moov, then everything after moov.
                copy(in, out, 0, moovAt);
                writeAll(out, ByteBuffer.wrap(moov, 0, insertAt));
                writeAll(out, ByteBuffer.wrap(box.array()));
                writeAll(out, ByteBuffer.wrap(moov, insertAt, moov.length - insertAt));
                copy(in, out, moovAt + moovSize, length - moovAt - moovSize);
            }
            // Closed before the move, so the original is not held open while it is replaced.
            in.close();
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
        }
        return true;
    }

    private static void copy(FileChannel in, FileChannel out, long from, long count) throws IOException
    {
        long done = 0;
        while (done < count)
        {
            long n = in.transferTo(from + done, count - done, out);
            if (n <= 0) throw new IOException("short copy");
            done += n;
        }
    }

    private static void writeAll(FileChannel out, ByteBuffer buf) throws IOException
    {
        while (buf.hasRemaining()) out.write(buf);
    }

    /** The offset of the first trak whose handler is video, or -1. */
    private static int videoTrak(ByteBuffer buf, byte[] data, int from, int to)
    {
        for (int at = from; at + 8 <= to; )
        {
            int size = buf.getInt(at);
            if (size < 8) return -1;
            String type = new String(data, at + 4, 4, StandardCharsets.ISO_8859_1);
            if (type.equals("trak") && handlerIsVideo(buf, data, at + 8, at + size)) return at;
            at += size;
        }
        return -1;
    }

    private static boolean handlerIsVideo(ByteBuffer buf, byte[] data, int from, int to)
    {
        for (int at = from; at + 8 <= to; )
        {
            int size = buf.getInt(at);
            if (size < 8) return false;
            String type = new String(data, at + 4, 4, StandardCharsets.ISO_8859_1);
            if (type.equals("mdia")) return handlerIsVideo(buf, data, at + 8, at + size);
            if (type.equals("hdlr"))
                return new String(data, at + 16, 4, StandardCharsets.ISO_8859_1).equals("vide");
            at += size;
        }
        return false;
    }

    private static void shiftOffsets(ByteBuffer buf, byte[] data, int from, int to, int delta)
    {
        for (int at = from; at + 8 <= to; )
        {
            int size = buf.getInt(at);
            if (size < 8) return;
            String type = new String(data, at + 4, 4, StandardCharsets.ISO_8859_1);
            switch (type)
            {
                // Only these containers lead down to the chunk offset tables; other boxes are
                // stepped over.
                case "trak", "mdia", "minf", "stbl" -> shiftOffsets(buf, data, at + 8, at + size, delta);
                case "stco" -> {
                    // The entry count follows the 8-byte header and 4 bytes of version and flags;
                    // stco entries are 4 bytes each, co64 entries 8.
                    int n = buf.getInt(at + 12);
                    for (int i = 0; i < n; i++)
                        buf.putInt(at + 16 + i * 4, buf.getInt(at + 16 + i * 4) + delta);
                }
                case "co64" -> {
                    int n = buf.getInt(at + 12);
                    for (int i = 0; i < n; i++)
                        buf.putLong(at + 16 + i * 8, buf.getLong(at + 16 + i * 8) + delta);
                }
                default -> {}
            }
            at += size;
        }
    }
}
