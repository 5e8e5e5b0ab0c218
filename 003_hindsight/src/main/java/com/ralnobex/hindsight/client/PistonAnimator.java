package com.ralnobex.hindsight.client;

import com.ralnobex.hindsight.core.Replay;

import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2667;
import net.minecraft.class_2669;
import net.minecraft.class_2680;
import net.minecraft.class_638;

/**
 * Adds the piston movement block entity for a moving-piston block applied during replay, so the
 * moved block slides instead of snapping into place.
 */
final class PistonAnimator {
    /** How many neighbouring changes to search around a piston move. */
    private static final int LOOK = 96;

    private PistonAnimator() {
    }

    static void applied(class_638 level, Replay replay, int i) {
        class_2680 moving = class_2248.method_9531(replay.newStateOfActive(i));
        if (!moving.method_27852(class_2246.field_10008)) return;
        long pos = replay.posOfActive(i);
        class_2680 arrived = arrivedState(replay, i, pos);
        if (arrived == null) return; // nothing settled here later
        class_2350 facing = moving.method_11654(class_2667.field_12196);
        class_2338 at = class_2338.method_10092(pos);
        // Extending unless the arrived block's type came from the cell in front of the piston;
        // when neither side matches it still counts as extending.
        boolean extending = cameFrom(replay, i, at.method_10093(facing.method_10153()), arrived)
            || !cameFrom(replay, i, at.method_10093(facing), arrived);
        // Set when the settled block is a piston or its head.
        boolean source = arrived.method_27852(class_2246.field_10560) || arrived.method_27852(class_2246.field_10615)
            || arrived.method_27852(class_2246.field_10379); // the piston or its head is what moves
        // Only add the block entity while the moving piston is still in the world.
        if (!level.method_8320(at).method_27852(class_2246.field_10008)) return;
        level.method_8438(new class_2669(at, moving, arrived, facing, extending, source));
    }

    /** The block that later settled where the moving piston was, or null if another moving piston came first. */
    private static class_2680 arrivedState(Replay replay, int i, long pos) {
        // Searches at most LOOK * 4 = 384 later changes; the first change at the same position
        // decides, and a further moving piston there gives null.
        int end = Math.min(replay.activeCount(), i + 1 + LOOK * 4);
        for (int j = i + 1; j < end; j++) {
            if (replay.posOfActive(j) == pos) {
                class_2680 s = class_2248.method_9531(replay.newStateOfActive(j));
                return s.method_27852(class_2246.field_10008) ? null : s;
            }
        }
        return null;
    }

    /** Did @p from hold the arrived block's type before a change on the same tick? */
    private static boolean cameFrom(Replay replay, int i, class_2338 from, class_2680 arrived) {
        long fromPos = from.method_10063();
        long tick = replay.gameTimeOfActive(i);
        // Only changes within 96 entries either side of i, and on the same tick, are checked; a
        // match outside this window returns false.
        int lo = Math.max(0, i - LOOK);
        int hi = Math.min(replay.activeCount(), i + LOOK);
        for (int j = lo; j < hi; j++) {
            if (replay.gameTimeOfActive(j) == tick && replay.posOfActive(j) == fromPos) {
                class_2680 old = class_2248.method_9531(replay.oldStateOfActive(j));
                // Compares block type only, so a different state of the same block still matches.
                if (old.method_26204() == arrived.method_26204()) {
                    return true;
                }
            }
        }
        return false;
    }
}
