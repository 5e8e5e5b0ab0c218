/*
 * Checks Box, an integer block box whose bounds are inclusive. of sorts the corners on each axis,
 * contains and intersects count shared edges, and sizes count both ends. clampSize narrows only X
 * and Z about the centre, and growFace moves one face by a signed amount but never shrinks an axis
 * below one block.
 */
package com.ralnobex.hindsight.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class BoxTest {

	@Test
	void ofOrdersEachAxis() {
		// Each axis is sorted on its own: x 5, -3 becomes -3..5, y 9, 1 becomes 1..9, and z 2, 7
		// stays 2..7.
		assertEquals(new Box(-3, 1, 2, 5, 9, 7), Box.of(5, 9, 2, -3, 1, 7));
	}

	@Test
	void containsAndIntersectsAreInclusiveAtTheEdges() {
		Box b = new Box(0, 0, 0, 9, 9, 9);
		assertTrue(b.contains(0, 9, 0));
		assertTrue(b.contains(9, 0, 9));
		assertFalse(b.contains(10, 5, 5));
		assertFalse(b.contains(5, -1, 5));
		assertFalse(b.contains(5, 5, 10));
		// Touching at a single corner block counts as intersecting.
		assertTrue(b.intersects(new Box(9, 9, 9, 20, 20, 20)));
		assertTrue(b.intersects(new Box(-5, -5, -5, 0, 0, 0)));
		assertFalse(b.intersects(new Box(10, 0, 0, 20, 9, 9)));
		assertFalse(b.intersects(new Box(0, 10, 0, 9, 20, 9)));
		assertFalse(b.intersects(new Box(0, 0, -9, 9, 9, -1)));
	}

	@Test
	void clampSizeKeepsTheCentreAndCapsOnlyXAndZ() {
		Box b = new Box(0, -50, 100, 99, 250, 109).clampSize(20);
		// Centres are taken over whole blocks, (min + max + 1) / 2, so 0..99 and 40..59 both
		// centre on 50.0. Z is 10 wide, under the cap of 20, so it is unchanged.
		assertEquals(new Box(40, -50, 100, 59, 250, 109), b);
		assertEquals(20, b.sizeX());
		// Y spans -50..250, which is 301 blocks counting both ends.
		assertEquals(301, b.sizeY());
		assertEquals(50.0, b.centerX());
	}

	@Test
	void growFaceMovesTheNamedFaceButNeverBelowOneBlock() {
		Box b = new Box(0, 0, 0, 4, 4, 4);
		// Faces 0 and 1 are min and max X, 2 and 3 are Y, and 4 and 5 are Z. A positive amount
		// pushes the face outward.
		assertEquals(new Box(-2, 0, 0, 4, 4, 4), b.growFace(0, 2));
		assertEquals(new Box(0, 0, 0, 6, 4, 4), b.growFace(1, 2));
		assertEquals(new Box(0, -2, 0, 4, 4, 4), b.growFace(2, 2));
		assertEquals(new Box(0, 0, 0, 4, 6, 4), b.growFace(3, 2));
		assertEquals(new Box(0, 0, -2, 4, 4, 4), b.growFace(4, 2));
		assertEquals(new Box(0, 0, 0, 4, 4, 6), b.growFace(5, 2));
		assertEquals(new Box(1, 0, 0, 4, 4, 4), b.growFace(0, -1));
		// Pulling far past the opposite face stops at one block, with min X landing on max X, 4.
		assertEquals(new Box(4, 0, 0, 4, 4, 4), b.growFace(0, -100));
		for (int face = 0; face < 6; face++) {
			Box shrunk = b.growFace(face, -100);
			// Any face shrunk to one block leaves 1 × 5 × 5 = 25 blocks.
			assertEquals(25, shrunk.sizeX() * shrunk.sizeY() * shrunk.sizeZ(), "face " + face);
		}
	}
}
