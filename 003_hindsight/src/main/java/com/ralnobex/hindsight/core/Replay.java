package com.ralnobex.hindsight.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.IntPredicate;

/**
 * The replay over a fetched change set: a cursor through the changes plus the per-change timing
 * laid once into a {@link Timeline}.
 */
public final class Replay {

    /** One block state to place; {@code state} is the target state id. */
    public record Set(long pos, int state) {}

    private final long[] pos;
    private final int[] oldState;
    private final int[] newState;
    private final int[] actor;
    private final long[] gameTime;
    private int[] active;
    private Timeline timeline;
    private int applied;

    public Replay(long[] pos, int[] oldState, int[] newState, int[] actor, long[] gameTime) {
        this.pos = pos;
        this.oldState = oldState;
        this.newState = newState;
        this.actor = actor;
        this.gameTime = gameTime;
        // Installs an accept-all filter so active and timeline are set from construction.
        setFilter(a -> true);
    }

    public int changeCount() {
        return pos.length;
    }

    public Timeline timeline() {
        return timeline;
    }

    public int applied() {
        return applied;
    }

    /** Changes currently in play, with the actor filter applied. */
    public int activeCount() {
        return active.length;
    }

    public int activeIndex(int i) {
        return active[i];
    }

    /**
     * Narrow playback to the actors {@code actorFilter} accepts. Rebuilds the active set and its
     * timeline, and drops the applied marker: callers must reset the world before the next seek.
     */
    public void setFilter(IntPredicate actorFilter) {
        // Indices are picked in recorded order, so active ascends and seek replays changes in the
        // order they happened.
        int[] picked = new int[pos.length];
        int n = 0;
        for (int i = 0; i < pos.length; i++) {
            if (actorFilter.test(actor[i])) {
                picked[n++] = i;
            }
        }
        active = Arrays.copyOf(picked, n);
        long[] times = new long[n];
        for (int i = 0; i < n; i++) {
            times[i] = gameTime[active[i]];
        }
        // Built over the filtered set only.
        timeline = new Timeline(times, Timeline.DEFAULT_MAX_GAP);
        // applied counts into active, so a count from the previous set means nothing here.
        applied = 0;
    }

    /**
     * The state each position had before anything in this playback touched it: the
     * {@code oldState} of its first change.
     */
    public Map<Long, Integer> startStates() {
        Map<Long, Integer> start = new HashMap<>();
        // Walks backwards so each position's earliest change is written last and wins.
        for (int i = pos.length - 1; i >= 0; i--) {
            start.put(pos[i], oldState[i]);
        }
        return start;
    }

    /** Every position playback moves through. */
    public java.util.Set<Long> positions() {
        java.util.Set<Long> all = new HashSet<>();
        for (long p : pos) {
            all.add(p);
        }
        return all;
    }

    /**
     * Move the cursor to {@code target} and return the block sets crossing it, in whichever
     * direction that is: forward steps to {@code newState}, backward steps to {@code oldState}.
     */
    public List<Set> seek(int target) {
        // Clamped to the range 0 to activeCount.
        target = Math.max(0, Math.min(active.length, target));
        List<Set> out = new ArrayList<>();
        // At most one of these loops runs. Going backward, changes are undone newest first, so a
        // position changed twice ends at the oldState of its earliest undone change.
        while (applied < target) {
            int i = active[applied++];
            out.add(new Set(pos[i], newState[i]));
        }
        while (applied > target) {
            int i = active[--applied];
            out.add(new Set(pos[i], oldState[i]));
        }
        return out;
    }

    /**
     * The state {@code position} settles into from the cursor, or {@code -1} if none. A state
     * counts as settled when {@code moving} rejects it: the next non-moving {@code newState} ahead
     * of the cursor, else the latest non-moving {@code oldState} behind it.
     */
    public int settledState(long position, IntPredicate moving) {
        // Only active changes are consulted, so changes outside the filter never decide a settled
        // state.
        for (int k = applied; k < active.length; k++) {
            int i = active[k];
            if (pos[i] == position && !moving.test(newState[i])) {
                return newState[i];
            }
        }
        for (int k = applied - 1; k >= 0; k--) {
            int i = active[k];
            if (pos[i] == position && !moving.test(oldState[i])) {
                return oldState[i];
            }
        }
        return -1;
    }

    /** Seek to the cursor for wall-clock time {@code t}; see {@link Timeline#appliedAt}. */
    public List<Set> seekTime(double t) {
        return seek(timeline.appliedAt(t));
    }

    /**
     * Where game time stands at wall-clock time {@code t}: interpolated between neighbouring
     * changes' game times in proportion to where {@code t} sits between their clock times.
     */
    public double gameTimeAtClock(double t) {
        int n = active.length;
        if (n == 0) {
            return 0.0;
        }
        if (t <= timeline.timeOf(0)) {
            // Before the first change, game time runs backwards one unit per timeline unit from
            // the first change's game time.
            return gameTime[active[0]] - (timeline.timeOf(0) - t);
        }
        // largest k with clock[k] <= t
        int lo = 0, hi = n - 1;
        while (lo < hi) {
            // mid rounds up so that lo = mid always moves forward and the search ends.
            int mid = (lo + hi + 1) >>> 1;
            if (timeline.timeOf(mid) <= t) {
                lo = mid;
            } else {
                hi = mid - 1;
            }
        }
        long g0 = gameTime[active[lo]];
        if (lo == n - 1) {
            // Past the last change, game time runs on one unit per timeline unit.
            return g0 + (t - timeline.timeOf(lo));
        }
        long g1 = gameTime[active[lo + 1]];
        long c0 = timeline.timeOf(lo), c1 = timeline.timeOf(lo + 1);
        // Changes sharing a clock time would otherwise divide by zero.
        if (c1 == c0) {
            return g0;
        }
        // For example, g0 = 100, g1 = 140, c0 = 10, c1 = 20 and t = 15 give 120.
        return g0 + (t - c0) * (g1 - g0) / (double) (c1 - c0);
    }

    public long gameTimeOfActive(int i) {
        return gameTime[active[i]];
    }

    public long posOfActive(int i) {
        return pos[active[i]];
    }

    public int oldStateOfActive(int i) {
        return oldState[active[i]];
    }

    public int newStateOfActive(int i) {
        return newState[active[i]];
    }

    public int actorOfActive(int i) {
        return actor[active[i]];
    }
}
