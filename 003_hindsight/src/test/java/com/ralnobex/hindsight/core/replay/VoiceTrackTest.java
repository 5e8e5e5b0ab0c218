/*
 * Tests for VoiceTrack's piece file and for Flashback's voice payload mapping. Pieces share one
 * speaker and position, so only time, kind, whisper and samples change between them. str turns a
 * piece into a string of all its fields, since a record holding a short[] compares its array by
 * reference. written writes pieces through VoiceTrack.Writer and returns the raw bytes, which read
 * then decodes.
 */
package com.ralnobex.hindsight.core.replay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VoiceTrackTest {

	private static final UUID SPEAKER = new UUID(0x1234L, -5L);

	@TempDir
	Path dir;

	private static VoiceTrack.Piece piece(int time, int kind, boolean whisper, short... samples) {
		// The position uses a fraction, a negative and a large value, and the distance is 24, so
		// encoding any of them with less precision would show in str.
		return new VoiceTrack.Piece(time, kind, SPEAKER, 1.5, -64.25, 1e7, 24f, whisper, samples);
	}

	private static String str(VoiceTrack.Piece p) {
		return p.time() + " " + p.kind() + " " + p.speaker() + " " + p.x() + " " + p.y() + " " + p.z() + " "
				+ p.distance() + " " + p.whispering() + " " + Arrays.toString(p.samples());
	}

	private byte[] written(VoiceTrack.Piece... pieces) throws IOException {
		Path file = dir.resolve("voice.bin");
		try (VoiceTrack.Writer w = new VoiceTrack.Writer(file)) {
			for (VoiceTrack.Piece p : pieces) {
				w.write(p);
			}
		}
		return Files.readAllBytes(file);
	}

	@Test
	void writtenPiecesReadBackInTimeOrder() throws IOException {
		VoiceTrack.Piece a = piece(30, 2, false, (short) 1, Short.MIN_VALUE, Short.MAX_VALUE);
		VoiceTrack.Piece b = piece(10, 1, true, (short) -7);
		VoiceTrack.Piece c = piece(20, 0, false);
		// Pieces are written at times 30, 10, 20 and come back as 10, 20, 30. The short extremes
		// and the empty sample array must survive unchanged.
		assertEquals(List.of(str(b), str(c), str(a)),
				VoiceTrack.read(written(a, b, c)).stream().map(VoiceTrackTest::str).toList());
		assertTrue(VoiceTrack.read(null).isEmpty());
	}

	@Test
	void aCutOffTailDropsOnlyTheLastPiece() throws IOException {
		byte[] whole = written(piece(5, 0, false, new short[40]), piece(9, 3, true, new short[40]));
		// Both pieces have 40 samples, and the test takes half of the file as the start of the
		// second piece.
		int first = whole.length / 2;
		// Cut in the second piece's header, in its samples, and one byte short.
		for (int cut : new int[]{first + 10, first + 60, whole.length - 1}) {
			List<VoiceTrack.Piece> read = VoiceTrack.read(Arrays.copyOf(whole, cut));
			assertEquals(List.of(5), read.stream().map(VoiceTrack.Piece::time).toList(), "cut at " + cut);
		}
	}

	@Test
	void flashbackVoicePayloadMapsEachKind() {
		short[] s = {3, -3, 300};
		// Kind 0 plays at the listener, so its place and distance are not sent.
		assertEquals(str(new VoiceTrack.Piece(99, 0, SPEAKER, 0, 0, 0, 0, false, s)),
				str(Flashback.voicePiece(Flashback.voicePayload(piece(7, 0, true, s)), 99)));
		assertEquals(str(new VoiceTrack.Piece(99, 1, SPEAKER, 0, 0, 0, 24f, true, s)),
				str(Flashback.voicePiece(Flashback.voicePayload(piece(7, 1, true, s)), 99)));
		assertEquals(str(new VoiceTrack.Piece(99, 2, SPEAKER, 1.5, -64.25, 1e7, 24f, false, s)),
				str(Flashback.voicePiece(Flashback.voicePayload(piece(7, 2, true, s)), 99)));
		// Kind 3 reads back as kind 1.
		assertEquals(1, Flashback.voicePiece(Flashback.voicePayload(piece(7, 3, false, s)), 99).kind());
	}
}
