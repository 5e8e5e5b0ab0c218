package com.ralnobex.hindsight.server;

import com.ralnobex.hindsight.Hindsight;
import com.ralnobex.hindsight.compat.Mc;
import com.ralnobex.hindsight.core.Actor;
import com.ralnobex.hindsight.core.Cause;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_1928;
import net.minecraft.class_1934;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2323;
import net.minecraft.class_2338;
import net.minecraft.class_2349;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_2397;
import net.minecraft.class_2510;
import net.minecraft.class_2665;
import net.minecraft.class_2680;
import net.minecraft.class_2756;
import net.minecraft.class_2769;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Sets up a scene for a trailer: a small house is built block by block by three recorded
 * builders, then a stone tower is blown up, the pistons in a wall are worked twice, and the
 * server stops once nobody is left watching.
 *
 * Builders move without physics, but they route around blocks instead of through them:
 * they walk in a straight line when it is clear, otherwise rise, fly over and come down
 * beside the block, and they place only from within reach unless they have waited too long.
 * They look at the block they are working on.
 */
public final class TrailerStage {

    public static final boolean ENABLED = Boolean.getBoolean("hindsight.trailerstage");
    /** Runs twenty stage ticks per server tick and keeps the server up until a player has come and gone. */
    private static final boolean DRY = Boolean.getBoolean("hindsight.trailerstage.dry");

    /** A block is placed here once the stage is set. */
    public static final class_2338 DONE = new class_2338(0, -63, 24);

    /** Border of the garden bed; no flowers are scattered next to it. */
    public static final java.util.List<class_2338> GARDEN = new java.util.ArrayList<>();
    static {
        for (int x = -19; x <= -14; x++) GARDEN.add(new class_2338(x, -60, -3));
        for (int z = -2; z <= 2; z++) GARDEN.add(new class_2338(-14, -60, z));
        for (int x = -14; x >= -19; x--) GARDEN.add(new class_2338(x, -60, 3));
        for (int z = 2; z >= -2; z--) GARDEN.add(new class_2338(-19, -60, z));
        // Each spot is added once, 22 in all. This leaves a one-block gap at z 0 on the east side,
        // so 21 remain.
        GARDEN.remove(new class_2338(-14, -60, 0));
    }

    /**
     * Ground level: the road, the floor and the flowers all sit at y -60.
     */
    private static final int G = -60;

    /**
     * The "OfflinePlayer:" + name form matches the UUID an offline-mode server gives that player,
     * so recorded edits line up with the joined player.
     */
    private static final Actor TAYLOR = offline("Robin");
    private static final Actor SAM = offline("Casey");
    /**
     * A different prefix, so this actor does not share the offline-player form of any name.
     */
    private static final Actor ALEX = new Actor(
            UUID.nameUUIDFromBytes("hindsight-trailer:Alex".getBytes(StandardCharsets.UTF_8)), "Alex");

    private static Actor offline(String name) {
        return new Actor(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
    }

    /** One plan entry: a block placement, a pause (pause > 0) or a milestone (milestone set). */
    private record Step(class_2338 pos, class_2680 state, Actor actor, int pause, String milestone) {}

    /**
     * Blocks per stage tick: 5.6 per second at 20 ticks per second.
     */
    private static final double SPEED = 0.28;
    /**
     * The cooldown is set to 4 and decremented before the check, so a builder places at most one
     * block every 4 ticks.
     */
    private static final int PLACE_EVERY = 4;

    /** A builder walks to the block, then places it; it waits a few ticks between blocks. */
    private static final class Builder {
        double x, y, z;
        float yaw, pitch;
        double tx, ty, tz;
        /** Waypoints still to walk; the head is the current one. */
        final ArrayDeque<double[]> path = new ArrayDeque<>();
        class_2338 aimedAt;
        /**
         * blockTicks counts every tick spent on the current block, walking included; above 400 the
         * block is forced. blockedTicks counts consecutive failed moves and drops to 0 on any
         * successful step.
         */
        int blockTicks, blockedTicks;
        /** Tick this builder was last at work; poses are only recorded shortly after. */
        long lastActive = -1000;
        int cooldown;
        final ArrayDeque<Step> queue = new ArrayDeque<>();
    }

    /** The whole build as one flat list, handed out to the builders up to each pause. */
    private static final List<Step> plan = new ArrayList<>();
    private static final Map<Actor, Builder> builders = new HashMap<>();
    /**
     * step is the stage index from 0 to 9. wait is the number of stage ticks before run is called
     * again. next is the index of the next plan entry to hand out.
     */
    private static int step, wait, next;
    private static int ticks;
    private static boolean done;
    private static int lastAngleLog;
    /**
     * The dry profile gives up waiting for a visitor 48000 stage ticks after this, which is 2400
     * server ticks.
     */
    private static int doneAt;
    private static boolean joined;
    private static int placed, clipTicks, replans, forced, slowest;

    private TrailerStage() {}

    public static void tick(MinecraftServer server) {
        if (!ENABLED) return;
        class_3218 level = server.method_30002();
        // the dry profile runs twenty stage ticks per server tick
        for (int i = 0; i < (DRY ? 20 : 1); i++) {
            ticks++;
            moveBuilders(level);
            // Every 600 ticks, about 30 s. In the dry profile, 1200 stage ticks is 60 server
            // ticks.
            if (step == 2 && ticks % (DRY ? 1200 : 600) == 0) {
                Hindsight.LOGGER.info("Trailer stage: step {}, {} of {} planned, {} placed",
                        step, next, plan.size(), placed);
            }
            // moveBuilders runs before the wait check, so builders keep walking, and poses keep
            // being recorded, during pauses.
            if (wait > 0) { wait--; continue; }
            try {
                run(server, level);
            } catch (Throwable t) {
                Hindsight.LOGGER.error("Trailer stage crashed", t);
                server.method_3747(false);
                return;
            }
        }
    }

    private static void run(MinecraftServer server, class_3218 level) {
        switch (step) {
            case 0 -> {
                // Moves on once both are online, or after 2400 ticks if only the first is. The dry
                // profile moves on at once.
                boolean taylor = server.method_3760().method_14566("Robin") != null;
                boolean sam = server.method_3760().method_14566("Casey") != null;
                if ((taylor && sam) || (taylor && ticks > 20 * 60 * 2) || DRY) { step++; wait = 60; }
            }
            case 1 -> {
                // Order matters: the windmill clears the ground after the flowers and trees are
                // scattered, and the plan must exist before step 2.
                setUpWorld(server, level);
                windmill(level);
                makePlan();
                step++; wait = 80;
            }
            case 2 -> {
                // The next batch is handed out only when every queue is empty, so a pause starts
                // only after all builders have finished.
                if (builders.values().stream().anyMatch(b -> !b.queue.isEmpty())) {
                    work(level);
                } else if (next >= plan.size()) {
                    step++; wait = 60;
                } else {
                    // hand out the plan up to the next pause; milestones are recorded once the queues are empty
                    while (next < plan.size()) {
                        // A milestone waits until the batch before it has been placed. The loop
                        // stops at the first pause and leaves next pointing past it.
                        Step s = plan.get(next++);
                        if (s.milestone() != null) {
                            if (builders.values().stream().anyMatch(b -> !b.queue.isEmpty())) { next--; return; }
                            place(level, s);
                        }
                        else if (s.pause() > 0) { wait = s.pause(); return; }
                        else builder(s.actor()).queue.add(s);
                    }
                }
            }
            case 3 -> {
                // blow a hole in the stone tower
                Recorder.push(Cause.EXPLOSION, TAYLOR);
                // Just north of the tower's north wall (z -2), one block above the ground.
                level.method_8437(null, 40.5, -59, -3, 5f, class_1937.class_7867.field_40891);
                Recorder.pop();
                step++; wait = 60;
            }
            // power the pistons in the wall on and off, twice
            case 4, 6 -> { setRedstone(level, true); step++; wait = 50; }
            case 5, 7 -> { setRedstone(level, false); step++; wait = 50; }
            case 8 -> {
                Hindsight.LOGGER.info("Trailer stage: windmill angle {}, sails left behind: {}",
                        windmillAngle(level), !level.method_8320(new class_2338(-28, -54, 5)).method_26215());
                // History is flushed before the DONE block goes in.
                HistoryManager m = HistoryManager.get();
                if (m != null) {
                    m.flushAll();
                }
                level.method_8652(DONE, class_2246.field_10234.method_9564(), 3);
                done = true; doneAt = ticks; step++; wait = 200;
                Hindsight.LOGGER.info("Trailer stage is set after {} s: {} blocks, builders inside blocks for {} ticks, {} routes replanned, {} blocks placed out of reach, slowest block {} ticks",
                        ticks / 20, placed, clipTicks, replans, forced, slowest);
            }
            // stop the server once nobody is on; the dry profile waits until someone has
            // joined and left, or until a while after the stage is set
            case 9 -> {
                // lastAngleLog is 0 only on the first pass through step 9, since ticks is positive
                // by then, so the angle is logged once.
                if (lastAngleLog == 0) {
                    lastAngleLog = ticks;
                    Hindsight.LOGGER.info("Trailer stage: windmill angle {}", windmillAngle(level));
                }
                int n = server.method_3760().method_14574();
                if (n > 0) joined = true;
                // Outside the dry profile the server stops as soon as nobody is online.
                if (done && n == 0 && (!DRY || joined || ticks > doneAt + 48000)) {
                    server.method_3747(false);
                }
            }
        }
    }

    private static Builder builder(Actor actor) {
        return builders.computeIfAbsent(actor, a -> {
            Builder b = new Builder();
            // every builder starts on the road north of the site
            b.x = b.tx = 0.5; b.y = b.ty = G; b.z = b.tz = -14.5;
            return b;
        });
    }

    /** Move each builder toward its next block and place it once there. */
    private static void work(class_3218 level) {
        // Rebuilt every tick from all queues. Spots still to be filled count as solid in fits, so
        // no builder stands or routes where a block is about to go in.
        Set<class_2338> pending = new HashSet<>();
        for (Builder q : builders.values()) for (Step s : q.queue) pending.add(s.pos());

        for (Builder b : builders.values()) {
            if (b.cooldown > 0) b.cooldown--;
            Step cur = b.queue.peek();
            if (cur == null) { watch(level, b, pending); continue; }

            aim(level, b, cur.pos(), pending);
            // This counts while walking too, so a long route uses up the 400-tick allowance.
            b.blockTicks++;
            // place once the spot is reached and the cooldown is over, or when the builder
            // has been blocked or on this block for too long
            if (((b.path.isEmpty() && b.cooldown == 0) || b.blockedTicks > 40 || b.blockTicks > 400)) {
                if (!b.path.isEmpty()) {
                    forced++;
                    if (DRY) Hindsight.LOGGER.info("Trailer stage: forced {} at {} from {} {} {}, path {}",
                            cur.actor().name(), cur.pos(),
                            String.format("%.1f", b.x), String.format("%.1f", b.y), String.format("%.1f", b.z),
                            b.path.stream().map(w -> String.format("(%.1f %.1f %.1f)", w[0], w[1], w[2])).toList());
                }
                slowest = Math.max(slowest, b.blockTicks);
                b.blockTicks = 0; b.path.clear();
                // This keeps pending in step with the queues for builders handled later in this
                // tick.
                b.queue.poll(); pending.remove(cur.pos());
                place(level, cur);
                placed++;
                b.cooldown = PLACE_EVERY;
            }
        }
    }

    /** A builder with nothing queued looks at the nearest block still to be placed,
     *  walking closer when it is out of range. */
    private static void watch(class_3218 level, Builder b, Set<class_2338> pending) {
        // Nothing left to watch: the builder stays put, and its pose stops being recorded 60 ticks
        // later because lastActive is no longer refreshed.
        if (pending.isEmpty()) return;
        class_2338 near = null;
        double best = Double.MAX_VALUE;
        for (class_2338 p : pending) {
            // This is the squared distance from the eye, 1.62 above the feet, to the block centre.
            // It is compared with 3.5 squared, which is 12.25.
            double d = (p.method_10263() + 0.5 - b.x) * (p.method_10263() + 0.5 - b.x)
                    + (p.method_10264() + 0.5 - b.y - 1.62) * (p.method_10264() + 0.5 - b.y - 1.62)
                    + (p.method_10260() + 0.5 - b.z) * (p.method_10260() + 0.5 - b.z);
            if (d < best) { best = d; near = p; }
        }
        // close enough and standing free: stay and look at it
        if (best <= 3.5 * 3.5 && fits(level, pending, b.x, b.y, b.z)) {
            double lx = near.method_10263() + 0.5 - b.x, ly = near.method_10264() + 0.5 - (b.y + 1.62), lz = near.method_10260() + 0.5 - b.z;
            // atan2(-lx, lz) gives yaw 0 toward +z and -90 toward +x. Pitch is negative when
            // looking up.
            b.yaw = (float) Math.toDegrees(Math.atan2(-lx, lz));
            b.pitch = (float) -Math.toDegrees(Math.atan2(ly, Math.sqrt(lx * lx + lz * lz)));
            b.lastActive = ticks;
            b.path.clear(); b.aimedAt = null;
            return;
        }
        // keep walking the current route; plan a new one only every 40 ticks
        if (!b.path.isEmpty() && ticks % 40 != 0) { b.lastActive = ticks; return; }
        // aimedAt is cleared before aim so it always plans a fresh route to the watched block. It
        // is cleared after so that real queued work is treated as a new target. Because aimedAt is
        // null on entry, blockedTicks is not reset here.
        b.aimedAt = null;
        aim(level, b, near, pending);
        b.aimedAt = null;
    }

    private static boolean solid(class_3218 level, class_2338 p) {
        return !level.method_8320(p).method_26220(level, p).method_1110();
    }

    private static boolean fits(class_3218 level, Set<class_2338> pending,
                                double x, double y, double z) {
        // This samples twelve points: feet, waist and head heights at the four corners of a box
        // 0.6 wide.
        for (double h : new double[]{0.05, 0.9, 1.75})
            for (double dx : new double[]{-0.3, 0.3})
                for (double dz : new double[]{-0.3, 0.3}) {
                    class_2338 p = class_2338.method_49637(x + dx, y + h, z + dz);
                    if (solid(level, p) || pending.contains(p)) return false;
                }
        return true;
    }

    private static boolean fits(class_3218 level, double x, double y, double z) {
        return fits(level, Set.of(), x, y, z);
    }

    /** True if a straight walk from here to there only passes through open air. */
    private static boolean clearLine(class_3218 level, double x0, double y0, double z0,
                                     double x1, double y1, double z1) {
        double d = Math.sqrt((x1 - x0) * (x1 - x0) + (y1 - y0) * (y1 - y0) + (z1 - z0) * (z1 - z0));
        // Steps are at most 0.2 blocks, so 3 blocks gives 15 samples. The start point itself is
        // not checked.
        int n = Math.max(1, (int) Math.ceil(d / 0.2));
        for (int i = 1; i <= n; i++) {
            double t = (double) i / n;
            if (!fits(level, x0 + (x1 - x0) * t, y0 + (y1 - y0) * t, z0 + (z1 - z0) * t)) return false;
        }
        return true;
    }

    private static boolean nearGarden(int x, int z) {
        for (class_2338 g : GARDEN) if (Math.abs(g.method_10263() - x) <= 1 && Math.abs(g.method_10260() - z) <= 1) return true;
        return false;
    }

    /** True if there is room to rise straight up from here to y -40. */
    private static boolean openAbove(class_3218 level, double x, double y, double z) {
        // From y -40 or higher the loop does not run and the result is true.
        for (double h = y; h < -40; h += 0.5) if (!fits(level, x, h, z)) return false;
        return true;
    }

    /** Height at which a flight from the first point to the second clears the highest
     *  solid block below y -41 along the way, but no lower than from. */
    private static double overTheTop(class_3218 level, double x0, double z0, double x1, double z1, double from) {
        double top = from;
        double d = Math.hypot(x1 - x0, z1 - z0);
        int n = Math.max(1, (int) Math.ceil(d / 0.2));
        for (int i = 0; i <= n; i++) {
            double t = (double) i / n;
            for (double dx : new double[]{-0.3, 0.3}) for (double dz : new double[]{-0.3, 0.3}) {
                int x = (int) Math.floor(x0 + (x1 - x0) * t + dx);
                int z = (int) Math.floor(z0 + (z1 - z0) * t + dz);
                for (int y = -42; y >= G; y--) {
                    // top ends 1.2 above the highest solid block found scanning down from -42. For
                    // example, solid at -56 gives at least -54.8. Blocks at -41 and above are
                    // never seen.
                    if (solid(level, new class_2338(x, y, z))) { top = Math.max(top, y + 1.2); break; }
                }
            }
        }
        return top;
    }

    /** Face the target block, planning a route to a spot within reach of it whenever
     *  the target changes. */
    private static void aim(class_3218 level, Builder b, class_2338 pos, Set<class_2338> pending) {
        double cx = pos.method_10263() + 0.5, cy = pos.method_10264() + 0.5, cz = pos.method_10260() + 0.5;
        if (!pos.equals(b.aimedAt)) {
            if (b.aimedAt != null) b.blockedTicks = 0;   // a fresh block deserves a fresh start
            b.aimedAt = pos; b.path.clear();
            // try spots around the block, starting on the side away from the site centre,
            // at a few distances and heights; walk there in a straight line if it is clear,
            // otherwise rise, fly over and come down
            double outward = Math.atan2(cz, cx); // away from the site centre
            boolean canFly = openAbove(level, b.x, b.y, b.z);
            found:
            for (double r : new double[]{2.4, 3.0, 1.9, 3.6}) {
                for (int k = 0; k < 16; k++) {
                    // The angle order is 0, -1, +1, -2, +2 … -7, +7, -8 times π/8. That sweeps the
                    // full circle in 16 tries, with the side facing the centre tried last.
                    double ang = outward + (k % 2 == 0 ? 1 : -1) * ((k + 1) / 2) * Math.PI / 8;
                    double x = cx + Math.cos(ang) * r, z = cz + Math.sin(ang) * r;
                    // ground, just below the block, or just above it; the height nearer
                    // to the builder's own is tried first
                    double[] heights = {G, Math.max(G, pos.method_10264() - 1.2), pos.method_10264() + 1.0};
                    Arrays.sort(heights);
                    // Only the ends are swapped: the middle height stays in the middle. For
                    // example, with the builder at -60 and the block at -55, the heights are -60,
                    // -56.2 and -54, tried in that order.
                    if (Math.abs(heights[2] - b.y) < Math.abs(heights[0] - b.y)) { double t = heights[0]; heights[0] = heights[2]; heights[2] = t; }
                    for (double y : heights) {
                        double ey = y + 1.62;
                        // The spot counts only if the eye is within 4.5 of the block centre.
                        double reach = Math.sqrt((x - cx) * (x - cx) + (ey - cy) * (ey - cy) + (z - cz) * (z - cz));
                        if (reach > 4.5 || !fits(level, pending, x, y, z)) continue;
                        if (clearLine(level, b.x, b.y, b.z, x, y, z)) { b.path.add(new double[]{x, y, z}); break found; }
                        // Flying is tried only if the builder can rise where it stands and the
                        // spot has open air above it.
                        if (canFly && openAbove(level, x, y, z)) {
                            double top = overTheTop(level, b.x, b.z, x, z, Math.max(b.y, y));
                            b.path.add(new double[]{b.x, top, b.z});   // rise where they stand
                            b.path.add(new double[]{x, top, z}); // over the top
                            b.path.add(new double[]{x, y, z}); // down to the spot
                            break found;
                        }
                    }
                }
            }
            // No spot was found and the builder is inside something: it rises in 0.5 steps until
            // it fits, stopping at -40.
            if (b.path.isEmpty() && !fits(level, pending, b.x, b.y, b.z)) {
                // inside a block and nowhere better to be: stand up on the spot
                double y = b.y;
                while (!fits(level, pending, b.x, y, b.z) && y < -40) y += 0.5;
                b.path.add(new double[]{b.x, y, b.z});
            }
        }
        // face the block
        double lx = cx - b.x, ly = cy - (b.y + 1.62), lz = cz - b.z;
        b.yaw = (float) Math.toDegrees(Math.atan2(-lx, lz));
        b.pitch = (float) -Math.toDegrees(Math.atan2(ly, Math.sqrt(lx * lx + lz * lz)));
        b.lastActive = ticks;
    }

    private static void moveBuilders(class_3218 level) {
        HistoryManager m = HistoryManager.get();
        for (Map.Entry<Actor, Builder> e : builders.entrySet()) {
            Builder b = e.getValue();
            double[] to = b.path.peek();
            // Checked without pending spots, so a queued block never pushes a builder upward. Only
            // real blocks do.
            if (!fits(level, b.x, b.y, b.z)) {
                // stuck inside a block: rise out of it
                clipTicks++;
                b.y += 0.25;
            } else if (to != null) {
                double dx = to[0] - b.x, dy = to[1] - b.y, dz = to[2] - b.z;
                double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
                // f is the fraction of the remaining distance covered this tick. The cap of 1
                // lands the builder exactly on the waypoint, and 1e-6 avoids dividing by zero. For
                // example, d = 1.4 gives f = 0.2, a move of 0.28. The waypoint is dropped only
                // once d ≤ 0.28.
                double f = Math.min(1.0, SPEED / Math.max(d, 1e-6));
                double nx = b.x + dx * f, ny = b.y + dy * f, nz = b.z + dz * f;
                if (fits(level, nx, ny, nz)) {
                    b.x = nx; b.y = ny; b.z = nz; b.blockedTicks = 0;
                    if (f >= 1) b.path.poll();
                } else if (++b.blockedTicks % 10 == 0) {
                    // the way is blocked (a block went in along it): full re-aim
                    replans++;
                    b.aimedAt = null; b.path.clear();
                }
            }
            // record poses only while the builder has been active recently
            if (m != null && ticks % 2 == 0 && ticks - b.lastActive < 60)
                m.level(level).recordPose(e.getKey(), b.x, b.y, b.z, b.yaw, b.pitch);
        }
    }

    private static void place(class_3218 level, Step s) {
        if (s.milestone() != null) {
            HistoryManager m = HistoryManager.get();
            if (m != null) m.milestones().add(new Milestones.Milestone(s.milestone(),
                    Mc.dimensionId(level), 0, -56, 0, level.method_8510(), System.currentTimeMillis(), "Robin"));
            return;
        }
        // let the state connect to its neighbours before it goes in
        class_2680 state = class_2248.method_9510(s.state(), level, s.pos());
        // The push and pop around the placement attribute the change to the step's actor.
        Recorder.push(Cause.PLAYER, s.actor());
        level.method_8652(s.pos(), state, 3);
        Recorder.pop();
    }

    // ---- world ----

    private static void setUpWorld(MinecraftServer server, class_3218 level) {
        level.method_29199(5000);
        level.method_27910(12000, 0, false, false);
        server.method_3767().method_20746(class_1928.field_19396).method_20758(false, server);
        server.method_3767().method_20746(class_1928.field_19392).method_20758(false, server);
        server.method_3767().method_20746(class_1928.field_19393).method_20758(false, server);
        server.method_3767().method_20746(class_1928.field_19406).method_20758(false, server);
        server.method_3767().method_20746(class_1928.field_19390).method_20758(false, server);

        // Chunks -4 to 3 and -3 to 2 span x -64 to 63 and z -48 to 47, which covers every spot
        // this class touches.
        for (int cx = -4; cx <= 3; cx++)
            for (int cz = -3; cz <= 2; cz++)
                level.method_17988(cx, cz, true);

        class_3222 taylor = server.method_3760().method_14566("Robin");
        if (taylor != null) {
            taylor.method_7336(class_1934.field_9220);
            taylor.method_14251(level, 0.5, G, -21.5, 0, -4);
        }
        class_3222 sam = server.method_3760().method_14566("Casey");
        if (sam != null) {
            sam.method_7336(class_1934.field_9220);
            sam.method_14251(level, 9.5, G, -16.5, 30, 0);
        }

        // a park to build in
        Random r = new Random(7);
        int[][] trees = {{-25, 6}, {-13, 11}, {14, 6}, {17, -3}, {-24, -9}, {9, 15},
                {-6, 17}, {21, 12}, {28, -12}, {-27, -12}};
        for (int[] t : trees) tree(level, t[0], t[1], 4 + r.nextInt(2));

        // The last three entries are the same state, so it is picked 3 times in 7.
        class_2680[] flowers = {class_2246.field_10449.method_9564(), class_2246.field_10182.method_9564(),
                class_2246.field_9995.method_9564(), class_2246.field_10554.method_9564(),
                class_2246.field_10479.method_9564(), class_2246.field_10479.method_9564(),
                class_2246.field_10479.method_9564()};
        for (int i = 0; i < 700; i++) {
            // x runs from -55 to 54 and z from -35 to 34. A flower only goes into air, so repeated
            // spots and trees are left alone.
            int x = r.nextInt(110) - 55, z = r.nextInt(70) - 35;
            if (Math.abs(x) <= 8 && z >= -13 && z <= 7) continue; // the building site
            if (Math.abs(x) <= 1 && z < -13 && z > -24) continue; // the road
            if (x >= 35 && x <= 45 && Math.abs(z) <= 7) continue; // the tower
            if (x >= -59 && x <= -45 && Math.abs(z) <= 2) continue; // the wall
            if (nearGarden(x, z)) continue; // the garden
            class_2338 p = new class_2338(x, G, z);
            if (level.method_8320(p).method_26215()) level.method_8652(p, flowers[r.nextInt(flowers.length)], 3);
        }

        // a hollow stone tower with a crenellated top, blown up later
        class_2680 bricks = class_2246.field_10056.method_9564();
        class_2680 mossy = class_2246.field_10065.method_9564();
        for (int y = 0; y < 8; y++)
            for (int x = 38; x <= 42; x++)
                for (int z = -2; z <= 2; z++) {
                    boolean wall = x == 38 || x == 42 || z == -2 || z == 2;
                    // Crenels: on the top course, wall blocks with odd x + z are skipped. `!= 0`
                    // also catches the remainder -1 for negative sums.
                    if (!wall || (y == 7 && (x + z) % 2 != 0)) continue;
                    level.method_8652(new class_2338(x, G + y, z), r.nextInt(4) == 0 ? mossy : bricks, 3);
                }

        // a wall with a gap at the bottom that two pistons close
        for (int x = -58; x <= -45; x++) {
            for (int y = 0; y < 4; y++) {
                if (y < 2 && (x == -52 || x == -51)) continue; // the gap
                // These spots at -55 and -48 are the ones setRedstone fills.
                if (y < 2 && (x == -55 || x == -48)) continue; // room for the redstone
                level.method_8652(new class_2338(x, G + y, 0), bricks, 3);
            }
        }
        for (int y = 0; y < 2; y++) {
            level.method_8652(new class_2338(-54, G + y, 0), class_2246.field_10615.method_9564()
                    .method_11657(class_2665.field_10927, class_2350.field_11034), 3);
            level.method_8652(new class_2338(-53, G + y, 0), class_2246.field_10093.method_9564(), 3);
            level.method_8652(new class_2338(-49, G + y, 0), class_2246.field_10615.method_9564()
                    .method_11657(class_2665.field_10927, class_2350.field_11039), 3);
            level.method_8652(new class_2338(-50, G + y, 0), class_2246.field_10093.method_9564(), 3);
        }
    }

    /** A Create windmill: a casing pillar, a motor, a bearing and four sail arms.
     *  Skipped when Create is not installed. */
    private static void windmill(class_3218 level) {
        if (Mc.block("create:mechanical_bearing").isEmpty()) return;
        final int x = -30, z = 7, hub = -54;
        // clear the ground around the pillar
        for (int dx = -5; dx <= 5; dx++) for (int dz = 3; dz <= 8; dz++) {
            for (int y = G; y <= G + 1; y++) level.method_8652(new class_2338(x + dx, y, dz), class_2246.field_10124.method_9564(), 3);
        }
        Recorder.push(Cause.PLAYER, ALEX);
        for (int y = G; y < hub; y++) level.method_8652(new class_2338(x, y, z), Mc.parseState("create:andesite_casing"), 3);
        level.method_8652(new class_2338(x, hub, z), Mc.parseState("create:creative_motor[facing=north]"), 3);
        level.method_8652(new class_2338(x, hub, z - 1), Mc.parseState("create:mechanical_bearing[facing=north]"), 3);
        level.method_8652(new class_2338(x, hub, z - 2), class_2246.field_10161.method_9564(), 3);
        // Four arms of length 4 in the plane z - 2; the outermost block of each arm is the red
        // sail.
        for (int i = 1; i <= 4; i++) {
            class_2680 arm = Mc.parseState(i == 4 ? "create:red_sail[facing=north]" : "create:white_sail[facing=north]");
            for (int[] d : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}})
                level.method_8652(new class_2338(x + d[0] * i, hub + d[1] * i, z - 2), arm, 3);
        }
        Recorder.pop();
    }

    /** Angle of the first contraption near the windmill, or NaN if there is none. */
    public static float windmillAngle(class_1937 level) {
        // Contraptions are found by class name and getAngle is called by reflection, so Create is
        // not needed to compile. A failed call moves on to the next entity.
        for (class_1297 e : level.method_8390(
                class_1297.class,
                new class_238(-38, G, 0, -22, G + 14, 12),
                en -> en.getClass().getName().contains("Contraption"))) {
            try {
                return (float) e.getClass().getMethod("getAngle", float.class).invoke(e, 1f);
            } catch (ReflectiveOperationException ignored) {
            }
        }
        return Float.NaN;
    }

    /** Places or removes the blocks that power the pistons in the wall. */
    private static void setRedstone(class_3218 level, boolean on) {
        class_2680 s = on ? class_2246.field_10002.method_9564() : class_2246.field_10124.method_9564();
        for (int y = 0; y < 2; y++) {
            level.method_8652(new class_2338(-55, G + y, 0), s, 3);
            level.method_8652(new class_2338(-48, G + y, 0), s, 3);
        }
    }

    private static void tree(class_3218 level, int x, int z, int height) {
        class_2680 leaves = class_2246.field_10503.method_9564().method_11657(class_2397.field_11200, true);
        for (int dy = height - 2; dy <= height + 1; dy++) {
            // The top two layers have radius 1. The lower two have radius 2 with the corners
            // trimmed. The trunk goes in afterwards, over the leaves it overlaps.
            int radius = dy >= height ? 1 : 2;
            for (int dx = -radius; dx <= radius; dx++) for (int dz = -radius; dz <= radius; dz++) {
                if (radius == 2 && Math.abs(dx) == 2 && Math.abs(dz) == 2) continue;
                level.method_8652(new class_2338(x + dx, G + dy, z + dz), leaves, 3);
            }
        }
        for (int dy = 0; dy < height; dy++) level.method_8652(new class_2338(x, G + dy, z), class_2246.field_10431.method_9564(), 3);
    }

    // ---- the plan ----

    private static void add(int x, int y, int z, class_2680 state, Actor actor) {
        plan.add(new Step(new class_2338(x, y, z), state, actor, 0, null));
    }

    private static void pause(int ticks) {
        plan.add(new Step(null, null, null, ticks, null));
    }

    private static void milestone(String name) {
        plan.add(new Step(null, null, null, 0, name));
    }

    private static void makePlan() {
        class_2680 stoneBricks = class_2246.field_10056.method_9564();
        class_2680 floor = class_2246.field_9975.method_9564();
        class_2680 planks = class_2246.field_10161.method_9564();
        class_2680 log = class_2246.field_10431.method_9564();
        class_2680 pane = class_2246.field_10285.method_9564();

        // foundation: the outline and the floor
        for (int[] p : ring(G)) add(p[0], G, p[1], stoneBricks, p[0] < 0 ? TAYLOR : SAM);
        for (int z = -4; z <= 4; z++) for (int x = -5; x <= 5; x++) add(x, G, z, floor, z < 0 ? TAYLOR : SAM);
        milestone("Foundations");

        pause(30);
        // walls, one course at a time
        for (int y = G + 1; y <= G + 4; y++) {
            // corner logs first, then planks
            for (int[] c : new int[][]{{-6, -5}, {6, -5}, {6, 5}, {-6, 5}}) add(c[0], y, c[1], log, ALEX);
            // each builder takes a stretch of the wall
            java.util.List<int[]> west = new java.util.ArrayList<>(), east = new java.util.ArrayList<>(),
                    north = new java.util.ArrayList<>();
            for (int z = 4; z >= -4; z--) west.add(new int[]{-6, z});
            for (int x = -5; x <= 0; x++) west.add(new int[]{x, -5});
            for (int x = 1; x <= 5; x++) north.add(new int[]{x, -5});
            for (int z = -4; z <= 4; z++) east.add(new int[]{6, z});
            for (int x = 5; x >= -5; x--) east.add(new int[]{x, 5});
            // alternate direction every course
            boolean reverse = (y - G) % 2 == 0;
            if (reverse) { Collections.reverse(west); Collections.reverse(east); Collections.reverse(north); }
            for (int[] p : west) if (!opening(p[0], y, p[1])) add(p[0], y, p[1], planks, TAYLOR);
            for (int[] p : east) if (!opening(p[0], y, p[1])) add(p[0], y, p[1], planks, SAM);
            for (int[] p : north) if (!opening(p[0], y, p[1])) add(p[0], y, p[1], planks, ALEX);
            pause(8);
        }
        milestone("Walls up");

        // window panes and the door
        pause(30);
        // The door's spot at (0, -5) is left for the door below.
        for (int y = G + 1; y <= G + 4; y++)
            for (int[] p : ring(y)) if (opening(p[0], y, p[1]) && !(p[0] == 0 && p[1] == -5))
                add(p[0], y, p[1], pane, SAM);
        class_2680 door = class_2246.field_10149.method_9564().method_11657(class_2323.field_10938, class_2350.field_11035);
        add(0, G + 1, -5, door.method_11657(class_2323.field_10946, class_2756.field_12607), SAM);
        add(0, G + 2, -5, door.method_11657(class_2323.field_10946, class_2756.field_12609), SAM);

        // a stone column through the roof, capped at the top
        pause(30);
        for (int y = G + 1; y <= G + 12; y++) add(4, y, 2, stoneBricks, TAYLOR);
        add(4, G + 13, 2, class_2246.field_17350.method_9564(), TAYLOR);

        // roof: gable ends, stairs from both sides, slabs along the ridge
        pause(20);
        class_2680 north = class_2246.field_10569.method_9564().method_11657(class_2510.field_11571, class_2350.field_11035);
        class_2680 south = class_2246.field_10569.method_9564().method_11657(class_2510.field_11571, class_2350.field_11043);
        // Rows 0 to 5 run from y G+5 to G+10. The gable ends narrow to z from -5 + r to 5 - r, and
        // the stairs move in one block per row from z -6 and 6.
        for (int r = 0; r <= 5; r++) {
            int y = G + 5 + r;
            int[] sides = r % 2 == 0 ? new int[]{-6, 6} : new int[]{6, -6};
            for (int side : sides)
                for (int z = -5 + r; z <= 5 - r; z++) add(side, y, side < 0 ? z : -z, planks, TAYLOR);
            for (int x = -7; x <= 7; x++) add(x, y, -6 + r, north, ALEX);
            // leave room for the column
            for (int x = 7; x >= -7; x--) if (!(x == 4 && 6 - r == 2)) add(x, y, 6 - r, south, SAM);
            pause(6);
        }
        for (int x = -7; x <= 7; x++) add(x, G + 11, 0, class_2246.field_10071.method_9564(), ALEX);
        milestone("Roof on");

        // garden: path, fence and gate, lights, flowers
        pause(30);
        // The path goes one below ground level, from z -6 to -13.
        for (int z = -6; z >= -13; z--) add(0, G - 1, z, class_2246.field_10194.method_9564(), ALEX);
        class_2680 fence = class_2246.field_10620.method_9564();
        for (int x = -5; x <= 5; x++) if (x != 0) add(x, G, -11, fence, SAM);
        for (int z = -10; z >= -6; z--) { add(-5, G, z, fence, SAM); add(5, G, z, fence, SAM); }
        add(0, G, -11, class_2246.field_10188.method_9564().method_11657(class_2349.field_11177, class_2350.field_11043), SAM);
        for (int[] l : new int[][]{{-5, -11}, {5, -11}, {-5, -6}, {5, -6}})
            add(l[0], G + 1, l[1], class_2246.field_16541.method_9564(), ALEX);
        class_2680[] flowers = {class_2246.field_10449.method_9564(), class_2246.field_10226.method_9564(),
                class_2246.field_10573.method_9564(), class_2246.field_10270.method_9564(),
                class_2246.field_9995.method_9564()};
        int f = 0;
        for (int z = -7; z >= -10; z--) for (int x = -4; x <= 4; x++)
            if (Math.abs(x) > 1 && (x + z) % 2 == 0) add(x, G, z, flowers[(f++) % flowers.length], TAYLOR);
        milestone("Finished");
    }

    /** The outline of the house, x from -6 to 6 and z from -5 to 5. */
    private static List<int[]> ring(int y) {
        List<int[]> out = new ArrayList<>();
        for (int x = -6; x <= 6; x++) out.add(new int[]{x, -5});
        for (int z = -4; z <= 5; z++) out.add(new int[]{6, z});
        for (int x = 5; x >= -6; x--) out.add(new int[]{x, 5});
        for (int z = 4; z >= -4; z--) out.add(new int[]{-6, z});
        return out;
    }

    private static boolean opening(int x, int y, int z) {
        // windows in all four walls, and the door
        boolean w = y == G + 2 || y == G + 3;
        // Windows sit two courses high, G+2 and G+3: at |x| 3 and 4 in the z = ±5 walls, and at
        // |z| ≤ 1 in the x = ±6 walls.
        if (Math.abs(z) == 5 && w && (Math.abs(x) == 3 || Math.abs(x) == 4)) return true;
        if (Math.abs(x) == 6 && w && (Math.abs(z) <= 1)) return true;
        if (x == 0 && z == -5 && (y == G + 1 || y == G + 2)) return true;
        return false;
    }

}
