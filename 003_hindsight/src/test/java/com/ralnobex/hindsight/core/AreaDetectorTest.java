/*
 * Checks AreaDetector.detect, which takes changed block positions and a player position and
 * returns a Box around the cluster of changes nearest the player. The expected boxes show the
 * rules. Cells are four blocks wide and link through faces, edges or corners. The cluster's bounds
 * grow by two on every side, and X and Z are cut to the size limit around the centre. No changes
 * give null.
 */
package com.ralnobex.hindsight.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class AreaDetectorTest {

	private static Box detect(int[][] blocks, double px, double py, double pz, int max) {
		// Splits the rows into the three parallel coordinate arrays that detect takes; the count
		// is passed separately.
		int[] xs = new int[blocks.length], ys = new int[blocks.length], zs = new int[blocks.length];
		for (int i = 0; i < blocks.length; i++) {
			xs[i] = blocks[i][0];
			ys[i] = blocks[i][1];
			zs[i] = blocks[i][2];
		}
		return AreaDetector.detect(xs, ys, zs, blocks.length, px, py, pz, max);
	}

	@Test
	void picksTheClusterOfTheNearestChangeGrownByTwo() {
		int[][] blocks = {{0, 64, 0}, {3, 66, 2}, {100, 70, 100}, {103, 70, 101}};
		// From (90, 64, 90) the far pair is nearest. Its bounds, x 100..103, y 70, z 100..101,
		// grown by two give 98..105, 68..72, 98..103.
		assertEquals(new Box(98, 68, 98, 105, 72, 103), detect(blocks, 90, 64, 90, 64));
		// From (10, 64, 10) the near pair wins. Its bounds 0..3, 64..66, 0..2 grow to -2..5,
		// 62..68, -2..4.
		assertEquals(new Box(-2, 62, -2, 5, 68, 4), detect(blocks, 10, 64, 10, 64));
	}

	@Test
	void cellsConnectOnFacesEdgesAndCornersButNotAcrossAGap() {
		// -4 lies in cell -1, which touches cell 0 of x 3 on an edge (one step in y and z too).
		int[][] touching = {{-4, 64, 0}, {3, 68, 4}};
		assertEquals(new Box(-6, 62, -2, 5, 70, 6), detect(touching, -4, 64, 0, 64));
		// -1 lies in cell -1 and 4 in cell 1, with nothing in cell 0 between them.
		int[][] gap = {{-1, 64, 0}, {4, 64, 0}};
		assertEquals(new Box(-3, 62, -2, 1, 66, 2), detect(gap, -1, 64, 0, 64));
	}

	@Test
	void clampsALongClusterAroundItsCentreOnXAndZ() {
		int[][] line = new int[400][];
		for (int i = 0; i < line.length; i++) {
			line[i] = new int[]{i, 64, 0};
		}
		// The search reaches 17 cells either side of cell 50: x 132..271, grown to 130..273, cut to 64.
		assertEquals(new Box(170, 62, -2, 233, 66, 2), detect(line, 201.5, 64, 0, 64));
	}

	@Test
	void noChangesGiveNull() {
		assertNull(AreaDetector.detect(new int[0], new int[0], new int[0], 0, 0, 0, 0, 64));
	}
}
