package com.ralnobex.hindsight.server;

import com.ralnobex.hindsight.Hindsight;
import com.ralnobex.hindsight.compat.Mc;
import com.ralnobex.hindsight.core.Actor;
import com.ralnobex.hindsight.core.BlockChange;
import com.ralnobex.hindsight.core.Box;
import com.ralnobex.hindsight.core.Cause;
import com.ralnobex.hindsight.core.History;
import com.ralnobex.hindsight.net.Net;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

/**
 * Rollback: put back what a player (or everyone) built in a box over a time window. A plan
 * works out the net change for each block (oldest old-state to newest new-state) and only
 * includes blocks still in the expected state; anything else changed since, and is left
 * alone (reported). Apply drains the plan a fixed number of blocks per server tick, so big
 * rollbacks don't stall the game.
 */
public final class Rollback {

    public static final int MAX_RADIUS = 128;
    /**
     * Two minutes, in milliseconds.
     */
    private static final long PLAN_TTL_MS = 2 * 60 * 1000;
    /** Blocks applied per server tick while a rollback runs. */
    private static final int BLOCKS_PER_TICK = 1000;

    public record Entry(int x, int y, int z, String restore, String expect) {
    }

    public record Plan(class_3218 level, Box box, String who, long since,
                       List<Entry> entries, long madeAt, int leftAlone) {

        public boolean everyone() {
            return who.equalsIgnoreCase("everyone");
        }

        /** The block-change filter for sessions previewing this plan. */
        public Predicate<BlockChange> filter(History.Query q) {
            // Matches plan()'s selection: changes since the start of the window by the named
            // actor, or by anyone for "everyone".
            return c -> c.epochMs() >= since
                    && (everyone() || who.equalsIgnoreCase(q.actors().get(c.actor()).name()));
        }
    }

    /** An in-progress rollback being applied over several ticks. */
    private static final class Job {
        final Plan plan;
        final Actor operator;
        final class_3222 tell;
        final Iterator<Entry> left;
        int done;
        int skipped;

        Job(Plan plan, Actor operator, class_3222 tell) {
            this.plan = plan;
            this.operator = operator;
            this.tell = tell;
            // The job walks its own copy of the entries, so its progress through them does not
            // depend on the plan's list.
            this.left = new ArrayList<>(plan.entries).iterator();
        }
    }

    /**
     * These are plain, unsynchronized collections, so touch them only from the server thread.
     * There is one plan per player UUID, and a new plan replaces the old one.
     */
    private static final Map<UUID, Plan> plans = new HashMap<>();
    /** Number of apply() calls currently in progress. */
    private static int applying;
    private static final List<Job> jobs = new ArrayList<>();

    private Rollback() {
    }

    /**
     * Plans a rollback. Reads the range's history, then works out the net edits and checks
     * each against the live world on the server thread.
     */
    public static CompletableFuture<Plan> plan(HistoryManager m, class_3218 level, Box box,
                                               String who, long since) {
        boolean everyone = who.equalsIgnoreCase("everyone");
        long madeAt = System.currentTimeMillis();
        return m.level(level).query(box, c -> c.epochMs() >= since)
                .thenApplyAsync(q -> {
                    // Net edit per block: first old state, latest new state, of the actor's
                    // own changes. Changes by other actors inside the window set no target.
                    Map<Long, int[]> states = new LinkedHashMap<>();   // pos key -> {old, new} state ids
                    Map<Long, int[]> where = new HashMap<>();          // pos key -> {x,y,z}
                    for (BlockChange c : q.changes()) {
                        // The name match ignores case, so a who of "everyone" in any case means
                        // all actors, never a player by that name.
                        if (!everyone && !who.equalsIgnoreCase(q.actors().get(c.actor()).name())) continue;
                        if (!box.contains(c.x(), c.y(), c.z())) continue;
                        long key = class_2338.method_10064(c.x(), c.y(), c.z());
                        int[] s = states.get(key);
                        if (s == null) {
                            states.put(key, new int[]{c.oldState(), c.newState()});
                            where.put(key, new int[]{c.x(), c.y(), c.z()});
                        } else {
                            // Only the newest state moves. The oldest old state stays the target,
                            // so the edits A→B then B→C net to A→C.
                            s[1] = c.newState();
                        }
                    }
                    List<Entry> entries = new ArrayList<>();
                    int leftAlone = 0;
                    for (Map.Entry<Long, int[]> e : states.entrySet()) {
                        int[] s = e.getValue();
                        int[] at = where.get(e.getKey());
                        // For example A→B then B→A nets to A→A, which needs no entry.
                        if (s[0] == s[1]) {
                            continue;   // changed and changed back: nothing to undo
                        }
                        Entry entry = new Entry(at[0], at[1], at[2],
                                q.states().get(s[0]), q.states().get(s[1]));
                        // Validate against the live world: only put back what they left.
                        class_2680 expect;
                        try {
                            expect = Mc.parseState(entry.expect());
                        } catch (RuntimeException ex) {
                            leftAlone++;   // a state that can't be parsed is counted
                            continue;      // as left alone
                        }
                        if (level.method_8320(new class_2338(at[0], at[1], at[2])).equals(expect)) {
                            entries.add(entry);
                        } else {
                            leftAlone++;
                        }
                    }
                    // The box is shrunk to the entries plus a 2-block margin, so entries spanning
                    // x 10..12 give x 8..14. With no entries the requested box stays.
                    Box tight = box;
                    if (!entries.isEmpty()) {
                        int x0 = Integer.MAX_VALUE, y0 = Integer.MAX_VALUE, z0 = Integer.MAX_VALUE;
                        int x1 = Integer.MIN_VALUE, y1 = Integer.MIN_VALUE, z1 = Integer.MIN_VALUE;
                        for (Entry e : entries) {
                            x0 = Math.min(x0, e.x()); y0 = Math.min(y0, e.y()); z0 = Math.min(z0, e.z());
                            x1 = Math.max(x1, e.x()); y1 = Math.max(y1, e.y()); z1 = Math.max(z1, e.z());
                        }
                        tight = new Box(x0, y0, z0, x1, y1, z1).inflate(2);
                    }
                    return new Plan(level, tight, who, since, entries, madeAt, leftAlone);
                }, m.server());   // on the server thread: reads the live world
    }

    /**
     * Puts up to max entries back from plan, against the live world, stopping when entries
     * runs out. Returns {done, skipped}. An entry is skipped (not errored) when the block
     * changed since planning or a state can't be parsed. Runs with the operator pushed as
     * the recorder's cause and applying() true.
     */
    public static int[] apply(Plan plan, Actor operator, Iterator<Entry> entries, int max) {
        int done = 0;
        int skipped = 0;
        // The push and the counter are undone in reverse order in the finally block, so even a
        // throwing placement leaves the recorder cause and applying() as they were.
        Recorder.push(Cause.PLAYER, operator);
        applying++;
        try {
            // Skipped entries count against max too, so one call never looks at more than max
            // entries, whether or not any get placed.
            while (entries.hasNext() && done + skipped < max) {
                Entry e = entries.next();
                class_2338 pos = new class_2338(e.x(), e.y(), e.z());
                class_2680 now = plan.level.method_8320(pos);
                class_2680 expect;
                class_2680 restore;
                try {
                    expect = Mc.parseState(e.expect());
                    restore = Mc.parseState(e.restore());
                } catch (RuntimeException ex) {
                    skipped++;
                    continue;
                }
                // Checked again at apply time because the block may have changed between planning
                // and this tick. Such a block is skipped rather than overwritten.
                if (!now.equals(expect)) {
                    skipped++;
                    continue;
                }
                plan.level.method_8652(pos, restore, 3);
                done++;
            }
        } finally {
            applying--;
            Recorder.pop();
        }
        return new int[]{done, skipped};
    }

    /** True while a rollback is being applied. */
    public static boolean applying() {
        return applying > 0;
    }

    /** Advances queued rollbacks by BLOCKS_PER_TICK each; called every server tick. */
    public static void tick() {
        Iterator<Job> it = jobs.iterator();
        while (it.hasNext()) {
            Job job = it.next();
            // Every queued job gets its own BLOCKS_PER_TICK budget, so two running jobs touch up
            // to 2000 blocks in a tick.
            int[] r = apply(job.plan, job.operator, job.left, BLOCKS_PER_TICK);
            job.done += r[0];
            job.skipped += r[1];
            // A job finishes only when its iterator is exhausted. An entry list that starts empty
            // is finished on its first tick, reporting 0 and 0.
            if (!job.left.hasNext()) {
                // Removing through the iterator keeps the loop over jobs valid.
                it.remove();
                Hindsight.LOGGER.info("Rollback of {}'s changes in {}: {} blocks put back, {} left alone",
                        job.plan.who, job.plan.box, job.done, job.skipped);
                HistoryManager m = HistoryManager.get();
                if (m != null) {
                    Webhooks.rollback(m, job.operator.name(), job.plan.who, job.plan.box,
                            Mc.dimensionId(job.plan.level), job.done, job.skipped);
                }
                if (!job.tell.method_14239()) {
                    job.tell.method_43496(class_2561.method_48322("hindsight.msg.rollback_done",
                            "Rolled back %s blocks (%s left alone: changed since).", job.done, job.skipped));
                }
            }
        }
    }

    // ---- /hindsight rollback: plan, preview, confirm (server thread) ----------------------------

    /** Plans the area-rollback and tells the op what it would do. */
    public static void command(class_3222 op, String who, int hours, int radius) {
        HistoryManager m = HistoryManager.get();
        if (m == null) return;
        if (!m.config().allowRollback) {
            op.method_43496(class_2561.method_48321("hindsight.msg.rollback_off",
                    "Rollback is off on this server (allowRollback)."));
            return;
        }
        // The radius is clamped to 1..MAX_RADIUS, so 0 becomes 1 and 500 becomes 128. The box
        // spans the level's full height.
        int r = Math.max(1, Math.min(MAX_RADIUS, radius));
        class_3218 level = (class_3218) op.method_37908();
        int x = op.method_31477();
        int z = op.method_31479();
        Box box = new Box(x - r, Mc.minY(level), z - r, x + r, Mc.maxY(level), z + r);
        // The multiplier is a long so large hour counts can't overflow. In int, 600 hours would be
        // 2,160,000,000 ms, which is past Integer.MAX_VALUE.
        long since = System.currentTimeMillis() - hours * 3_600_000L;
        plan(m, level, box, who, since).thenAccept(plan -> {
            plans.put(op.method_5667(), plan);
            op.method_43496(class_2561.method_48322("hindsight.msg.rollback_plan",
                    "Rollback plan: %s blocks changed by %s in the last %s hours within %s blocks of you "
                            + "would be put back as they were (%s more have changed since and are left alone). "
                            + "/hindsight rollback preview shows the area as it would look; "
                            + "/hindsight rollback confirm does it (within two minutes).",
                    plan.entries.size(), who, hours, r, plan.leftAlone));
        }).exceptionally(e -> {
            Hindsight.LOGGER.error("Rollback plan failed", e);
            // Tell the op on the server thread.
            m.server().execute(() -> op.method_43496(class_2561.method_48321(
                    "hindsight.msg.query_failed", "Couldn't read the history for that area. Check the server log.")));
            // Returning null completes the chained future normally, so the failure is logged once
            // and goes no further.
            return null;
        });
    }

    /** Opens a session previewing the planned area after the rollback. */
    public static void preview(class_3222 op) {
        HistoryManager m = HistoryManager.get();
        Plan plan = current(op);
        if (m == null || plan == null) return;
        if (!Net.hasMod(op)) {
            op.method_43496(class_2561.method_48321("hindsight.msg.rollback_need_mod",
                    "Install Hindsight on your game to preview; /hindsight rollback confirm works without it."));
            return;
        }
        m.sessions().start(op, plan.box, false, q -> plan.filter(q));
        op.method_43496(class_2561.method_48321("hindsight.msg.rollback_preview",
                "The area as it would look after the rollback (press Play to watch what gets undone, "
                        + "Exit to leave it as it is). /hindsight rollback confirm does it."));
    }

    /** Queues the planned rollback for application over ticks. */
    public static void confirm(class_3222 op) {
        Plan plan = current(op);
        if (plan == null) return;
        // The plan is removed before queuing so the same plan can't be confirmed twice.
        plans.remove(op.method_5667());
        HistoryManager m = HistoryManager.get();
        if (m != null) {
            m.sessions().leave(op);
        }
        jobs.add(new Job(plan, Recorder.actor(op), op));
        op.method_43496(class_2561.method_48322("hindsight.msg.rollback_started",
                "Rolling back %s blocks...", plan.entries.size()));
    }

    private static Plan current(class_3222 op) {
        Plan plan = plans.get(op.method_5667());
        if (plan == null) {
            op.method_43496(class_2561.method_48321("hindsight.msg.rollback_no_plan",
                    "No rollback planned: /hindsight rollback <player or everyone> <hours> [radius] first."));
            return null;
        }
        // A plan older than PLAN_TTL_MS (120,000 ms) is dropped, since the world may no longer
        // match what it checked.
        if (System.currentTimeMillis() - plan.madeAt > PLAN_TTL_MS) {
            plans.remove(op.method_5667());
            op.method_43496(class_2561.method_48321("hindsight.msg.rollback_expired",
                    "That rollback plan is over two minutes old: make it again to be sure it's still right."));
            return null;
        }
        return plan;
    }
}
