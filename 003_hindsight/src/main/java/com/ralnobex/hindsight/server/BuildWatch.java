package com.ralnobex.hindsight.server;

import com.ralnobex.hindsight.Hindsight;
import com.ralnobex.hindsight.compat.Mc;
import com.ralnobex.hindsight.core.Actor;
import com.ralnobex.hindsight.core.AreaDetector;
import com.ralnobex.hindsight.core.Box;
import com.ralnobex.hindsight.core.Webhook;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.class_3218;

/**
 * Follows where each player's block placements collect, calls a build finished once
 * the player goes quiet or moves elsewhere, and hands it on to be posted to the webhook.
 */
public final class BuildWatch {
    /** Most positions sampled per track. */
    private static final int MAX_POINTS = 20_000;

    /** A placement this far from the last one is somewhere else, not the same build. */
    private static final int ELSEWHERE = 96;

    /** What's handed over when a build is called finished. */
    public record Finished(
        Actor who, String dimension, Box box, int blocks, long firstMs, long lastMs, byte[] picture) {}

    /**
     * One player's run of placements in one level. It ends when they go quiet, move far away or
     * change level.
     */
    private static final class Track {
        final Actor who;
        final class_3218 level;
        // Reservoir-sampled: past the cap, every placement still has an even chance of being kept.
        int[] xs = new int[256], ys = new int[256], zs = new int[256];
        /**
         * n is the number of points kept, at most MAX_POINTS. seen counts every placement, and
         * finish uses it to scale up.
         */
        int n, seen;
        long firstMs, lastMs;
        int lastX, lastY, lastZ;

        Track(Actor who, class_3218 level) { this.who = who; this.level = level; }

        void add(int x, int y, int z, long now) {
            if (n == 0) firstMs = now;
            lastMs = now; lastX = x; lastY = y; lastZ = z; seen++;
            if (n < MAX_POINTS) {
                // The arrays double from 256 as needed. The last step makes them 32,768 long, but
                // only 20,000 slots are ever used.
                if (n == xs.length) { xs = Arrays.copyOf(xs, n * 2); ys = Arrays.copyOf(ys, n * 2); zs = Arrays.copyOf(zs, n * 2); }
                xs[n] = x; ys[n] = y; zs[n] = z; n++;
            } else {
                // Once the cap is reached, a new placement replaces a kept point with a chance of
                // n/seen. For example, at seen 40,000 that chance is one half.
                int i = RANDOM.nextInt(seen);
                if (i < n) { xs[i] = x; ys[i] = y; zs[i] = z; }
            }
        }
    }

    private static final Random RANDOM = new Random();
    private static final Map<UUID, Track> tracks = new HashMap<>();

    /** The most recent build to finish. */
    public static volatile Finished last;

    private BuildWatch() {}

    /** Notes a block change by who, starting a new track when they move to another level or far away. */
    public static void changed(HistoryManager m, class_3218 level, int x, int y, int z, Actor who) {
        ServerConfig c = m.config();
        // Nothing is tracked while a rollback runs, so its changes never count as a build.
        if (!c.webhookBuilds || !Webhook.usable(c.webhookUrl) || Rollback.applying()) return;
        long now = System.currentTimeMillis();
        Track t = tracks.get(who.id());
        // Only x and z are compared with the last placement. Height is never part of this test.
        if (t != null && (t.level != level
            || Math.abs(x - t.lastX) > ELSEWHERE || Math.abs(z - t.lastZ) > ELSEWHERE)) {
            tracks.remove(who.id());
            finish(m, t, false);   // they've moved on; the old build is over
            t = null;
        }
        if (t == null) { t = new Track(who, level); tracks.put(who.id(), t); }
        t.add(x, y, z, now);
    }

    /** Quiet builds get called: that is the whole of the test for "finished". */
    public static void tick(HistoryManager m) {
        if (tracks.isEmpty()) return;
        // For example, an idle setting of 10 minutes gives 600,000 ms.
        long idle = m.config().webhookBuildIdleMinutes * 60_000L, now = System.currentTimeMillis();
        List<Track> done = new ArrayList<>();
        for (Iterator<Track> it = tracks.values().iterator(); it.hasNext(); ) {
            Track t = it.next();
            if (now - t.lastMs >= idle) { it.remove(); done.add(t); }
        }
        for (Track t : done) finish(m, t, false);
    }

    /** Finishes every open track and posts its build straight away, without offering a film. */
    public static void finishAll(HistoryManager m) {
        List<Track> all = new ArrayList<>(tracks.values());
        tracks.clear();
        for (Track t : all) finish(m, t, true);
    }

    private static void finish(HistoryManager m, Track t, boolean stopping) {
        ServerConfig c = m.config();
        // A cheap test on the raw count before the box is worked out. It is tested again after
        // scaling.
        if (t.seen < c.webhookBuildMinBlocks) return;
        try {
            // Box the sampled points, then scale the count inside it up to every placement seen.
            var box = AreaDetector.detect(
                t.xs, t.ys, t.zs, t.n, t.lastX + 0.5, t.lastY + 0.5, t.lastZ + 0.5, c.maxAreaSize);
            if (box == null) return;
            int inside = 0;
            for (int i = 0; i < t.n; i++) if (box.contains(t.xs[i], t.ys[i], t.zs[i])) inside++;
            // For example, 15,000 of 20,000 samples inside with 40,000 seen gives 30,000 blocks.
            int blocks = t.n == 0 ? 0 : (int) Math.round((double) inside * t.seen / t.n);
            if (blocks < c.webhookBuildMinBlocks) return;
            var f = new Finished(t.who, Mc.dimensionId(t.level), box, blocks, t.firstMs, t.lastMs, null);
            last = f;
            // No film is offered when stopping: the build is posted as it is.
            if (stopping) post(m, f); else BuildFilms.offer(m, f);
        } catch (RuntimeException e) {
            Hindsight.LOGGER.warn("Couldn't work out {}'s build for the webhook", t.who.name(), e);
        }
    }

    /** Finishes every open track now, offering each build to its builder as usual. */
    public static void flush(HistoryManager m) {
        // Unlike finishAll, this still offers a film instead of posting straight away.
        List<Track> all = new ArrayList<>(tracks.values());
        tracks.clear();
        for (Track t : all) finish(m, t, false);
    }

    /** Posts the build to the webhook right away. */
    private static void post(HistoryManager m, Finished f) {
        last = f;
        Hindsight.LOGGER.info("Posting {}'s build to Discord: {} blocks in {}{}",
            f.who().name(), f.blocks(), f.box(), f.picture() == null ? "" : " with a " + f.picture().length / 1024 + " KB GIF");
        Webhooks.build(m, f);
    }
}
