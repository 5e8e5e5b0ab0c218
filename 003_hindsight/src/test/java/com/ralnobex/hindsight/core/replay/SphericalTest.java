/*
 * MP4 tests for Spherical.inject, built on tiny hand-made files whose boxes hold only what the
 * injector walks: ftyp, an mdat holding "AAAABBBBCCCC", and a moov with an audio trak using co64
 * and, if wanted, a video trak using stco. The chunk offsets point at A, B and C. After injection
 * the test walks the boxes again to check the result. The top-level sizes must still add up to the
 * file length. A uuid box must end the video trak and hold the spherical XML. Every offset must
 * still land on its letter. The file is built both with the media before the moov and after it.
 */
package com.ralnobex.hindsight.core.replay;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SphericalTest {

	@TempDir
	Path dir;

	private static byte[] box(String type, byte[]... content) {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (byte[] c : content) {
			body.writeBytes(c);
		}
		// A box is its total length as a 4-byte big-endian int, its 4-character type, then the
		// children concatenated.
		return ByteBuffer.allocate(8 + body.size()).putInt(8 + body.size())
				.put(type.getBytes(StandardCharsets.ISO_8859_1)).put(body.toByteArray()).array();
	}

	private static byte[] trak(String handler, byte[] table) {
		// The 25-byte hdlr body is version/flags and a zero int, then the handler type at bytes 8
		// to 12, with zeros after; inject is expected to tell audio from video by this type.
		byte[] hdlr = box("hdlr", ByteBuffer.allocate(25).putInt(0).putInt(0)
				.put(handler.getBytes(StandardCharsets.ISO_8859_1)).array());
		return box("trak", box("tkhd", new byte[84]), box("mdia", box("mdhd", new byte[24]), hdlr,
				box("minf", box("stbl", box("stsd", new byte[8]), table))));
	}

	/** An audio trak (co64), then maybe a video trak (stco), pointing at A, B and C in the mdat. */
	private static byte[] moov(long media, boolean video) {
		// Both tables have version/flags, an entry count, then the offsets. co64 holds one 64-bit
		// offset to C at media+8, and stco holds two 32-bit offsets to A and B.
		byte[] audio = trak("soun", box("co64", ByteBuffer.allocate(16).putInt(0).putInt(1).putLong(media + 8).array()));
		byte[] vide = trak("vide", box("stco", ByteBuffer.allocate(16).putInt(0).putInt(2)
				.putInt((int) media).putInt((int) media + 4).array()));
		return video ? box("moov", box("mvhd", new byte[100]), audio, vide) : box("moov", box("mvhd", new byte[100]), audio);
	}

	private static byte[] mp4(boolean mdatFirst, boolean video) {
		byte[] ftyp = box("ftyp", new byte[12]);
		byte[] mdat = box("mdat", "AAAABBBBCCCC".getBytes(StandardCharsets.ISO_8859_1));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(ftyp);
		if (mdatFirst) {
			out.writeBytes(mdat);
			out.writeBytes(moov(ftyp.length + 8, video));
		} else {
			// When the moov comes first, its length does not depend on the offsets inside it, so
			// moov(0, video) gives the size. With a 20-byte ftyp, the payload then starts at 20 +
			// moov length + 8.
			out.writeBytes(moov(ftyp.length + moov(0, video).length + 8, video));
			out.writeBytes(mdat);
		}
		return out.toByteArray();
	}

	/** The offsets of the boxes inside the box at {@code parent} (-8 for the whole file), by type. */
	private static List<Integer> inside(ByteBuffer f, int parent, String type) {
		List<Integer> out = new ArrayList<>();
		// A parent of -8 makes the scan start at 0 and run to the file's end, so the file itself
		// is treated as the parent. Otherwise a box's children start 8 bytes in and end at its own
		// size.
		int end = parent < 0 ? f.capacity() : parent + f.getInt(parent);
		for (int at = parent + 8; at < end; at += f.getInt(at)) {
			if (type == null || new String(f.array(), at + 4, 4, StandardCharsets.ISO_8859_1).equals(type)) {
				out.add(at);
			}
		}
		return out;
	}

	private static int table(ByteBuffer f, int trak, String type) {
		// The table sits at trak/mdia/minf/stbl, one level at a time.
		int stbl = inside(f, inside(f, inside(f, trak, "mdia").get(0), "minf").get(0), "stbl").get(0);
		return inside(f, stbl, type).get(0);
	}

	private void assertInjected(boolean mdatFirst) throws IOException {
		byte[] original = mp4(mdatFirst, true);
		Path file = Files.write(dir.resolve("v.mp4"), original);

		assertTrue(Spherical.inject(file));

		ByteBuffer f = ByteBuffer.wrap(Files.readAllBytes(file));
		// The top-level box sizes must still add up to the file length, so every enlarged parent
		// was resized.
		assertEquals(f.capacity(), inside(f, -8, null).stream().mapToInt(f::getInt).sum());
		List<Integer> traks = inside(f, inside(f, -8, "moov").get(0), "trak");
		List<Integer> inVideo = inside(f, traks.get(1), null);
		int uuid = inVideo.getLast();
		assertEquals(List.of(uuid), inside(f, traks.get(1), "uuid"));
		// The file grew by exactly the uuid box's size, so nothing else was added.
		assertEquals(f.capacity() - original.length, f.getInt(uuid));
		// The 16 bytes after the uuid header are compared with a fixed identifier, and the XML
		// text follows them.
		assertEquals("ffcc8263f8554a938814587a02521fdd", HexFormat.of().formatHex(f.array(), uuid + 8, uuid + 24));
		assertTrue(new String(f.array(), uuid + 24, f.getInt(uuid) - 24, StandardCharsets.UTF_8)
				.contains("<GSpherical:Spherical>true</GSpherical:Spherical>"));

		// Every chunk offset still points at the media it pointed at before.
		int stco = table(f, traks.get(1), "stco");
		// Offsets sit 16 bytes into stco and co64, after the 8-byte header, version/flags and
		// count. With the moov first they must have moved by the inserted size; with the media
		// first they stay as written.
		assertEquals('A', f.get(f.getInt(stco + 16)));
		assertEquals('B', f.get(f.getInt(stco + 20)));
		assertEquals('C', f.get((int) f.getLong(table(f, traks.get(0), "co64") + 16)));
	}

	@Test
	void injectsTheBoxAtTheEndOfTheVideoTrakAndShiftsChunkOffsets() throws IOException {
		assertInjected(false);
	}

	@Test
	void injectsWithoutShiftingWhenTheMediaComesFirst() throws IOException {
		assertInjected(true);
	}

	@Test
	void fileWithoutAVideoTrakIsLeftAlone() throws IOException {
		byte[] before = mp4(false, false);
		Path file = Files.write(dir.resolve("a.mp4"), before);
		// With no vide handler, inject reports false and leaves every byte as it was.
		assertFalse(Spherical.inject(file));
		assertArrayEquals(before, Files.readAllBytes(file));
	}
}
