/*
 * Checks PlaybackData, a column store of block changes with poses. The columns are packed
 * position, old and new state, actor, game time and epoch ms. The tests cover its encode/decode
 * round trip, the change limit that decode enforces, and split/join. split cuts a byte array into
 * ordered parts no larger than a given size, and join puts them back.
 */
package com.ralnobex.hindsight.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;

class PlaybackDataTest {

	private static PlaybackData sample() {
		// The values include the world-border x, y -64, state 70000 and a game time lower than the
		// one before it, so the round trip must keep large, negative and unordered values.
		return new PlaybackData(
				new long[]{Positions.pack(-30000000, -64, 29999999), Positions.pack(5, 320, -7), Positions.pack(-1, -1, -1)},
				new int[]{0, 7, 300}, new int[]{1, 0, 70000}, new int[]{0, 2, 1},
				new long[]{1_000_000L, 999_990L, 1_000_500L}, new long[]{1_700_000_000_000L, 1_699_999_999_000L, 1_700_000_001_000L},
				List.of(Pose.of(999_999L, 1, -10.5, 64, 3.25, 90, -45), Pose.of(1_000_001L, 0, 12, -60, 9, -180, 30)));
	}

	@Test
	void encodeThenDecodeGivesBackEveryColumnAndPose() throws IOException {
		PlaybackData in = sample();
		// A limit of 10 is above the sample's three changes.
		PlaybackData out = PlaybackData.decode(in.encode(), 10);
		assertArrayEquals(in.pos(), out.pos());
		assertArrayEquals(in.oldState(), out.oldState());
		assertArrayEquals(in.newState(), out.newState());
		assertArrayEquals(in.actor(), out.actor());
		assertArrayEquals(in.gameTime(), out.gameTime());
		assertArrayEquals(in.epochMs(), out.epochMs());
		assertEquals(in.poses(), out.poses());
	}

	@Test
	void decodeRefusesMoreChangesThanTheLimit() throws IOException {
		byte[] data = sample().encode();
		// Three changes exceed the limit of 2, so decode throws an IOException.
		assertThrows(IOException.class, () -> PlaybackData.decode(data, 2));
	}

	@Test
	void splitCutsIntoOrderedPartsThatJoinBack() {
		byte[] data = new byte[2500];
		new Random(1).nextBytes(data);
		byte[][] parts = PlaybackData.split(data, 1000);
		// 2500 bytes at 1000 per part give 1000, 1000 and 500. A limit equal to the length gives a
		// single part.
		assertEquals(List.of(1000, 1000, 500), java.util.Arrays.stream(parts).map(p -> p.length).toList());
		assertArrayEquals(data, PlaybackData.join(parts));
		assertArrayEquals(data, PlaybackData.join(PlaybackData.split(data, 2500)));
	}

	@Test
	void emptyDataSplitsIntoOneEmptyPart() {
		// Empty input still gives one part, so join always receives at least one.
		byte[][] parts = PlaybackData.split(new byte[0], 1000);
		assertEquals(1, parts.length);
		assertEquals(0, PlaybackData.join(parts).length);
	}
}
