/*
 * Checks Timeline, which places changes on a playback clock, squashes gaps longer than a cap, and
 * counts how many changes have fired by a given time.
 */
package com.ralnobex.hindsight.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class TimelineTest {

	@Test
	void gapsAreSquashedAndSeekingCountsWhatHasFired() {
		// Times 100, 103 and 500 with cap 10 fire at 1, 4 and 14: the gap of 3 is kept, the gap of
		// 397 becomes 10, and the length is 14 + 1.
		Timeline t = new Timeline(new long[]{100, 103, 500}, 10);
		assertEquals(15, t.length());
		assertEquals(14, t.timeOf(2));
		double[] at = {-1, 0, 0.99, 1, 3.9, 4, 13.5, 14, 14.9, 1000};
		int[] applied = {0, 0, 0, 1, 1, 2, 2, 3, 3, 3};
		for (int i = 0; i < at.length; i++) {
			assertEquals(applied[i], t.appliedAt(at[i]), "t=" + at[i]);
		}
	}

	@Test
	void backwardStepsCostNothingAndSharedSlotsFireTogether() {
		// A step back from 50 to 40 adds nothing, so the first three share slot 1 and fire
		// together. 45 adds 5 and fires at 6, giving a length of 7.
		Timeline t = new Timeline(new long[]{50, 40, 40, 45}, 10);
		assertEquals(1, t.timeOf(2));
		assertEquals(7, t.length());
		assertEquals(3, t.appliedAt(1));
		assertEquals(3, t.appliedAt(5.5));
		assertEquals(4, t.appliedAt(6));
	}
}
