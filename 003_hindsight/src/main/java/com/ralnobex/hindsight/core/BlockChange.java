/*
 * One recorded block change; oldState, newState and actor are indexes into a state and actor
 * palette, which withIndexes swaps for another palette's indexes. seq puts game time above a
 * 16-bit in-tick counter so changes sort by time, then order.
 */
package com.ralnobex.hindsight.core;

public record BlockChange(
		long seq,
		long epochMs,
		int x, int y, int z,
		int oldState,
		int newState,
		Cause cause,
		int actor) {

	public static final int TICK_BITS = 16;
	public static final int MAX_IN_TICK = (1 << TICK_BITS) - 1;

	/**
	 * Example: gameTime 5, inTick 3 gives 5<<16|3 = 327683; counters past 65535 are clamped.
	 */
	public static long seq(final long gameTime, final int inTick) {
		return (gameTime << TICK_BITS) | Math.min(inTick, MAX_IN_TICK);
	}

	public long gameTime() {
		return seq >>> TICK_BITS;
	}

	public long pos() {
		return Positions.pack(x, y, z);
	}

	public BlockChange withIndexes(final int oldState, final int newState, final int actor) {
		return new BlockChange(seq, epochMs, x, y, z, oldState, newState, cause, actor);
	}
}
