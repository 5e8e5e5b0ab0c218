/*
 * Tests Replay, built from PlaybackData, which moves a cursor over the changes and returns the
 * block Sets to apply. Moving forward sets new states, and moving back undoes the newest first,
 * back to old states. Timing comes from a Timeline where these changes fire at clock 1, 4 and 14.
 * An actor filter narrows which changes are active, and settledState looks past states the given
 * predicate calls moving.
 */
package com.ralnobex.hindsight.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.function.IntPredicate;

import org.junit.jupiter.api.Test;

class ReplayTest {

	private static final long P = Positions.pack(1, 64, 1);
	private static final long Q = Positions.pack(-2, 70, 5);
	/** State 1 is a moving block, never settled. */
	private static final IntPredicate MOVING = s -> s == 1;

	/** P 5 -> 1 by actor 0, Q 0 -> 2 by actor 1, P 1 -> 3 by actor 0, at game times 100, 103, 500. */
	private static Replay replay() {
		return new PlaybackData(new long[]{P, Q, P}, new int[]{5, 0, 1}, new int[]{1, 2, 3}, new int[]{0, 1, 0},
				new long[]{100, 103, 500}, new long[]{0, 0, 0}).replay();
	}

	@Test
	void seekStepsForwardToNewStatesAndBackNewestFirstToOldStates() {
		Replay r = replay();
		// seek(99) runs past the end and applies all three. seek(-4) undoes all of them back to P
		// 5 and Q 0.
		assertEquals(List.of(new Replay.Set(P, 1), new Replay.Set(Q, 2), new Replay.Set(P, 3)), r.seek(99));
		assertEquals(3, r.applied());
		assertEquals(List.of(new Replay.Set(P, 1), new Replay.Set(Q, 0), new Replay.Set(P, 5)), r.seek(-4));
		assertEquals(0, r.applied());
		assertEquals(Map.of(P, 5, Q, 0), r.startStates());
	}

	@Test
	void seekTimeFollowsTheTimeline() {
		Replay r = replay();
		// At 4.5 the changes firing at 1 and 4 apply; at 14 the third fires.
		assertEquals(List.of(new Replay.Set(P, 1), new Replay.Set(Q, 2)), r.seekTime(4.5));
		assertEquals(List.of(new Replay.Set(P, 3)), r.seekTime(14));
	}

	@Test
	void filterNarrowsTheActiveSetAndItsTimeline() {
		Replay r = replay();
		r.seek(2);
		// Filtering to actor 0 resets applied to 0 and leaves two active changes. The 400-tick gap
		// between them is squashed to 10, placing the second at 11.
		r.setFilter(a -> a == 0);
		assertEquals(0, r.applied());
		assertEquals(2, r.activeCount());
		assertEquals(11, r.timeline().timeOf(1));
		assertEquals(List.of(new Replay.Set(P, 1), new Replay.Set(P, 3)), r.seek(2));
		// Q has no active change after the filter, so the result is -1.
		assertEquals(-1, r.settledState(Q, MOVING));
	}

	@Test
	void settledStateSkipsMovingStates() {
		Replay r = replay();
		assertEquals(3, r.settledState(P, MOVING));
		assertEquals(2, r.settledState(Q, MOVING));
		// The result depends on the cursor: after seek(3), P gives 5 where the fresh replay gave
		// 3.
		r.seek(3);
		assertEquals(5, r.settledState(P, MOVING));
		assertEquals(0, r.settledState(Q, s -> s == 2));
		// A position with no changes gives -1.
		assertEquals(-1, r.settledState(Positions.pack(9, 9, 9), MOVING));
	}

	@Test
	void gameTimeAtClockInterpolatesBetweenChanges() {
		Replay r = replay();
		// Between changes the mapping is linear. Clock 2.5 is halfway from 1 (game 100) to 4
		// (103), giving 101.5, and clock 9 is halfway from 4 to 14 (103 to 500), giving 301.5.
		// Outside them it moves one game tick per clock unit: 99 at clock 0 and 502 at clock 16.
		assertEquals(101.5, r.gameTimeAtClock(2.5), 1e-9);
		assertEquals(301.5, r.gameTimeAtClock(9), 1e-9);
		assertEquals(99.0, r.gameTimeAtClock(0), 1e-9);
		assertEquals(502.0, r.gameTimeAtClock(16), 1e-9);
	}
}
