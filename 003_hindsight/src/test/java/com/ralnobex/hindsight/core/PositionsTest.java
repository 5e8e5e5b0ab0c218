/*
 * Checks that Positions packs x, y and z into one long in the block position layout, that extreme
 * values unpack unchanged, and that region numbers cover 512 blocks each.
 */
package com.ralnobex.hindsight.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PositionsTest {

	@Test
	void packUsesTheBlockPosLayout() {
		// (1 << 38) + (3 << 12) + 2 = 274877919234, so x takes the top 26 bits, z the next 26 and
		// y the low 12.
		assertEquals(274877919234L, Positions.pack(1, 2, 3));
		assertEquals(-1L, Positions.pack(-1, -1, -1));
	}

	@Test
	void unpackRestoresNegativeAndExtremeCoordinates() {
		int[][] cases = {
			{-1, -1, -1}, {33554431, 2047, -33554431}, {-33554431, -2048, 33554431},
			{-30000000, 0, 29999999}, {12345, -64, -54321}, {0, 0, 0},
		};
		for (int[] c : cases) {
			long p = Positions.pack(c[0], c[1], c[2]);
			assertEquals(c[0], Positions.x(p));
			assertEquals(c[1], Positions.y(p));
			assertEquals(c[2], Positions.z(p));
		}
	}

	@Test
	void regionRoundsDown() {
		// Region is x divided by 512 rounded down, so -1 is in region -1, not 0.
		assertEquals(-1, Positions.region(-1));
		assertEquals(0, Positions.region(511));
		assertEquals(1, Positions.region(512));
	}
}
