package com.ralnobex.hindsight.server;

import com.ralnobex.hindsight.Hindsight;
import com.ralnobex.hindsight.core.Actor;
import com.ralnobex.hindsight.core.BlockChange;
import com.ralnobex.hindsight.core.Box;
import com.ralnobex.hindsight.core.Cause;
import com.ralnobex.hindsight.core.History;
import com.ralnobex.hindsight.core.Pose;
import com.ralnobex.hindsight.core.Positions;
import com.ralnobex.hindsight.core.Segment;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.function.Predicate;

import net.minecraft.class_2259;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_3218;

/**
 * Turns block changes into the history files for one dimension. Changes arrive on the
 * server thread and are written out on the background IO thread.
 */
public final class LevelHistory {

    /** Flush a region's changes once this many have built up... */
    private static final int FLUSH_COUNT = 4_096;
    /** ...or once its oldest change is this old, so quiet regions still settle. */
    private static final long FLUSH_AGE_MS = 30_000;

    /** A change exactly as it happened, before block states are numbered. Immutable. */
    private record Pending(long seq, long epochMs, int x, int y, int z,
                           class_2680 oldState, class_2680 newState, Cause cause, Actor actor) {}

    /** A pose exactly as it was sampled, before actors are numbered. */
    private record PendingPose(long gameTime, Actor actor, double x, double y, double z, float yaw, float pitch) {}

    /**
     * Buffered changes and poses for one region. firstMs is when its oldest buffered entry
     * arrived.
     */
    private static final class Region {
        final int rx, rz;
        final List<Pending> changes = new ArrayList<>();
        final List<PendingPose> poses = new ArrayList<>();
        long firstMs;

        Region(int rx, int rz) {
            this.rx = rx;
            this.rz = rz;
        }

        boolean isEmpty() {
            return changes.isEmpty() && poses.isEmpty();
        }
    }

    private final class_3218 level;
    private final History history;
    private final ExecutorService io;
    /**
     * Keyed by rx and rz packed into one long; see region().
     */
    private final Map<Long, Region> pending = new HashMap<>();

    /**
     * Starts below any real tick, so the first record resets inTick.
     */
    private long lastTick = Long.MIN_VALUE;
    private int inTick;

    LevelHistory(class_3218 level, Path dir, ExecutorService io) {
        this.level = level;
        this.history = new History(dir);
        this.io = io;
    }

    public class_3218 level() {
        return level;
    }

    public History history() {
        return history;
    }

    /** Server thread. */
    void record(class_2338 pos, class_2680 oldState, class_2680 newState, Cause cause, Actor actor) {
        long tick = level.method_8510();
        // inTick counts changes within one tick, so seq keeps their order even when many share a
        // tick.
        if (tick != lastTick) {
            lastTick = tick;
            inTick = 0;
        }
        long seq = BlockChange.seq(tick, inTick++);
        long now = System.currentTimeMillis();
        Region region = region(pos.method_10263(), pos.method_10260(), now);
        region.changes.add(new Pending(seq, now, pos.method_10263(), pos.method_10264(), pos.method_10260(),
                oldState, newState, cause, actor));
    }

    /** Server thread. Record where an actor stood and looked, for replays. */
    public void recordPose(Actor actor, double x, double y, double z, float yaw, float pitch) {
        long now = System.currentTimeMillis();
        // floor, not a cast: x = -0.5 belongs to block -1, but (int) gives 0.
        region((int) Math.floor(x), (int) Math.floor(z), now)
                .poses.add(new PendingPose(level.method_8510(), actor, x, y, z, yaw, pitch));
    }

    private Region region(int blockX, int blockZ, long now) {
        int rx = Positions.region(blockX);
        int rz = Positions.region(blockZ);
        // rz is masked so a negative value does not fill the upper half with sign bits. Example:
        // rx = 1, rz = -1 gives 0x00000001_FFFFFFFF.
        Region region = pending.computeIfAbsent(((long) rx << 32) | (rz & 0xFFFFFFFFL), k -> new Region(rx, rz));
        // Only set when the region was empty, so FLUSH_AGE_MS counts from its oldest entry.
        if (region.isEmpty()) region.firstMs = now;
        return region;
    }

    /** Server thread: queue any regions full or old enough to write out. */
    void flush(boolean force) {
        long now = System.currentTimeMillis();
        Iterator<Region> it = pending.values().iterator();
        while (it.hasNext()) {
            Region r = it.next();
            // A region can carry nothing but player poses; empty regions are tidied up here.
            if (r.isEmpty()) {
                it.remove();
                continue;
            }
            // Four poses weigh as one change. Example: 4,000 changes and 384 poses give 4,000 + 96
            // = 4,096, so the region flushes.
            if (!force && r.changes.size() + r.poses.size() / 4 < FLUSH_COUNT
                    && now - r.firstMs < FLUSH_AGE_MS) continue;
            // Built here, before queueing, because block state names are resolved on the server
            // thread.
            Segment segment = toSegment(r);
            int rx = r.rx, rz = r.rz;
            // Later changes start a fresh Region.
            it.remove();
            io.execute(() -> {
                try {
                    history.append(rx, rz, segment);
                } catch (Exception e) {
                    // Logged only; other regions keep flushing.
                    Hindsight.LOGGER.error("Could not write history for {} region {},{}",
                            level.method_27983(), rx, rz, e);
                }
            });
        }
    }

    /** How many changes are waiting to be written out. */
    public int pendingCount() {
        int n = 0;
        // Poses are not counted.
        for (Region r : pending.values()) n += r.changes.size();
        return n;
    }

    /** Server thread: snapshot what overlaps the area, then read files on the IO thread. */
    public CompletableFuture<History.Query> query(Box box, Predicate<BlockChange> filter) {
        List<Segment> unsaved = new ArrayList<>();
        Box near = box.inflate(16); // a little wider than asked
        int rx0 = Positions.region(near.minX()), rx1 = Positions.region(near.maxX());
        int rz0 = Positions.region(near.minZ()), rz1 = Positions.region(near.maxZ());
        for (Region r : pending.values()) {
            // toSegment copies, so the snapshot is unaffected by later changes, and the region
            // stays pending.
            if (r.isEmpty() || r.rx < rx0 || r.rx > rx1 || r.rz < rz0 || r.rz > rz1) continue;
            unsaved.add(toSegment(r));
        }
        return CompletableFuture.supplyAsync(() -> {
            try {
                // With one IO thread, regions flushed before this call are appended before the
                // read, and later flushes queue after it, so each change appears once.
                return history.query(box, filter, unsaved);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, io);
    }

    /**
     * Build a deduplicated segment from raw changes and poses. Runs on the server thread,
     * where block states are resolved to their names.
     */
    private static Segment toSegment(Region region) {
        List<Pending> changes = region.changes;
        List<String> states = new ArrayList<>();
        Map<class_2680, Integer> stateIndex = new HashMap<>();
        List<Actor> actors = new ArrayList<>();
        Map<UUID, Integer> actorIndexById = new HashMap<>();
        List<BlockChange> out = new ArrayList<>(changes.size());
        for (Pending p : changes) {
            // Indices follow first appearance; a repeated state reuses its index.
            int oldIndex = stateIndex.computeIfAbsent(p.oldState(), s -> add(states, name(s)));
            int newIndex = stateIndex.computeIfAbsent(p.newState(), s -> add(states, name(s)));
            // Keyed by id, so the first Actor seen for an id is the one kept.
            int actorIndex = actorIndexById.computeIfAbsent(p.actor().id(), id -> add(actors, p.actor()));
            out.add(new BlockChange(p.seq(), p.epochMs(), p.x(), p.y(), p.z(),
                    oldIndex, newIndex, p.cause(), actorIndex));
        }
        List<Pose> poses = new ArrayList<>(region.poses.size());
        for (PendingPose p : region.poses) {
            // Poses share the actor table with the changes.
            int actorIndex = actorIndexById.computeIfAbsent(p.actor().id(), id -> add(actors, p.actor()));
            poses.add(Pose.of(p.gameTime(), actorIndex, p.x(), p.y(), p.z(), p.yaw(), p.pitch()));
        }
        return new Segment(states, actors, out, poses);
    }

    private static <T> int add(List<T> list, T value) {
        list.add(value);
        return list.size() - 1;
    }

    /** Block state names, cached per state. */
    private static final Map<class_2680, String> STATE_NAMES = new ConcurrentHashMap<>();

    static String name(class_2680 state) {
        // Concurrent map, so this is callable from any thread. One entry per distinct state, never
        // removed.
        return STATE_NAMES.computeIfAbsent(state, class_2259::method_9685);
    }
}
