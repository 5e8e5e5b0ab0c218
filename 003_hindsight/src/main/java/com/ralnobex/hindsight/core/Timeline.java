package com.ralnobex.hindsight.core;

import java.util.Arrays;

/**
 * A recording has gaps - a night passes in a moment, and a minute with the server asleep
 * should not cost a minute of playback. The timeline squashes every gap down to at most
 * the given maximum gap in ticks.
 *
 * Built once from the ordered list of game times; maps playback time to "how many records
 * are applied so far" by binary search.
 */
public final class Timeline {

    /**
     * Gaps between records are squashed to at most this many ticks.
     */
    public static final int DEFAULT_MAX_GAP = 10;

    private final long[] times;
    private final long length;

    /**
     * gameTimes should be in order. A backward step counts as a gap of 0, so playback time never
     * decreases.
     */
    public Timeline(long[] gameTimes, int maxGap) {
        this.times = new long[gameTimes.length];

        // The first record fires at tick 1, so playback time 0 shows nothing applied. Game times
        // [100, 103, 500] with maxGap 10 give times [1, 4, 14].
        long t = 1;
        for (int i = 0; i < gameTimes.length; i++) {
            if (i > 0) {
                long gap = gameTimes[i] - gameTimes[i - 1];
                t += Math.max(0, Math.min(maxGap, gap));
            }
            times[i] = t;
        }
        // The length is one tick past the last firing, 15 in the example above, and 0 when there
        // are no records.
        this.length = gameTimes.length == 0 ? 0 : t + 1;
    }

    /** Total playback length in ticks. */
    public long length() {
        return length;
    }

    public int size() {
        return times.length;
    }

    /** The playback time at which record {@code i} fires. */
    public long timeOf(int i) {
        return times[i];
    }

    /**
     * How many records have fired at playback time {@code t} (inclusive count - records
     * firing exactly at the whole tick of {@code t} are included).
     */
    public int appliedAt(double t) {
        if (t < 0) return 0;
        if (t >= length) return times.length;

        // Records fire on whole ticks, so a fractional time counts what fired at its floor.
        long floor = (long) Math.floor(t);
        int i = Arrays.binarySearch(times, floor);
        // binarySearch returns -(insertion point) - 1, so this yields the insertion point.
        if (i < 0) return -i - 1; // first index after all times <= floor

        // Duplicates are possible when a later record lands in the same squashed slot;
        // walk to the end of the run.
        while (i + 1 < times.length && times[i + 1] == floor) i++;
        // binarySearch may land on any of several equal entries, which is why the run above is
        // walked first.
        return i + 1;
    }

    /** Playback ticks per second for playback stretched over {@code seconds} of wall-clock time. */
    public double rateFor(double seconds) {
        // A zero or negative duration plays the whole timeline in one second. A length of 15 over
        // 3 seconds gives 5 ticks per second.
        return seconds <= 0 ? length : length / seconds;
    }
}
