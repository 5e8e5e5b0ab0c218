package com.ralnobex.hindsight.client;

import com.mojang.authlib.GameProfile;
import com.ralnobex.hindsight.core.Pose;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2248;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3959;
import net.minecraft.class_634;
import net.minecraft.class_638;
import net.minecraft.class_640;
import net.minecraft.class_745;

/**
 * Client-side player models that follow each recorded builder's poses along the replay timeline and
 * swing their hand when that builder places a block.
 */
public final class GhostBuilders {
    /**
     * Each ghost's id is ID_BASE - actor, so actor 0 gets -2000000 and actor 5 gets -2000005:
     * every actor has its own value, all far below zero.
     */
    private static final int ID_BASE = -2_000_000;
    /**
     * Ticks a ghost stays on its first or last sample of a run when no neighbouring sample is
     * close enough to pair with.
     */
    private static final int LINGER = 30;
    /**
     * A gap between samples longer than this many ticks counts as a break: the ghost is shown only
     * within LINGER of either side.
     */
    private static final int BREAK = 100;
    /**
     * Gaps up to this many ticks are interpolated; longer gaps up to BREAK hold the earlier pose.
     */
    private static final int HOLD = 8;
    /**
     * Blocks per tick a ghost may move without snapping: allowed = WALK * max(1, span) + 0.5, so a
     * 1-tick step allows 0.95 and a 10-tick jump allows 5.0.
     */
    private static final double WALK = 0.45;

    /** A client-only player model that takes its tab-list entry (and so its skin) from the real player. */
    private static final class GhostPlayer extends class_745 {
        private final UUID realId;

        GhostPlayer(class_638 level, GameProfile profile, UUID realId) {
            super(level, profile);
            this.realId = realId;
        }

        @Override
        protected class_640 method_3123() {
            class_634 connection = class_310.method_1551().method_1562();
            // With no connection there is no tab-list entry to borrow.
            return connection == null ? null : connection.method_2871(realId);
        }
    }

    private static final class Ghost {
        final int actor;
        final List<Pose> poses = new ArrayList<>();
        long[] times;
        GhostPlayer entity;
        int swingCooldown;
        /** Value of focusTicks at this ghost's last placement; starts far in the past. */
        int lastPlaced = -(1 << 30);

        Ghost(int actor) {
            this.actor = actor;
        }
    }

    private final class_638 level;
    private final List<String> names;
    private final List<UUID> ids;
    private final Map<Integer, Ghost> ghosts = new HashMap<>();

    public GhostBuilders(class_638 level, List<String> names, List<UUID> ids, List<Pose> poses) {
        this.level = level;
        this.names = names;
        this.ids = ids;
        for (Pose p : poses) {
            // Poses whose actor index has no name, or an empty one, never get a ghost.
            if (p.actor() < 0 || p.actor() >= names.size() || names.get(p.actor()).isEmpty()) {
                continue;
            }
            ghosts.computeIfAbsent(p.actor(), Ghost::new).poses.add(p);
        }
        // poseAt binary-searches times, so each actor's poses must arrive in ascending gameTime;
        // times[i] mirrors poses[i].
        for (Ghost g : ghosts.values()) {
            g.times = new long[g.poses.size()];
            for (int i = 0; i < g.times.length; i++) {
                g.times[i] = g.poses.get(i).gameTime();
            }
        }
    }

    public boolean isEmpty() {
        return ghosts.isEmpty();
    }

    /**
     * Moves every ghost with a pose at this moment there and removes the rest. With @p filter >= 0 only
     * that actor's ghost is shown.
     */
    public void update(double gameTime, int filter) {
        // The first update counts as a 1-tick step; a backward seek widens the allowance by its
        // size too.
        double span = Double.isNaN(lastGameTime) ? 1 : Math.abs(gameTime - lastGameTime);
        lastGameTime = gameTime;
        for (Ghost g : ghosts.values()) {
            // Counts down once per update, so placed swings a hand at most once every 3 updates.
            if (g.swingCooldown > 0) {
                g.swingCooldown--;
            }
            // Ghosts excluded by the filter, or with no pose now, lose their entity.
            double[] at = filter >= 0 && filter != g.actor ? null : poseAt(g, gameTime);
            if (at == null) {
                hide(g);
            } else {
                show(g, at, WALK * Math.max(1, span) + 0.5);
            }
        }
    }

    /** Film moment of the previous update, to scale the walking allowance by how far time jumped. */
    private double lastGameTime = Double.NaN;

    /** The actor the camera currently follows, and the ticks counted since it was chosen. */
    private int focusActor = -1;
    private int focusTicks;

    /**
     * The entity the camera should follow this frame. @p filter >= 0 follows that actor only; otherwise
     * it stays on the current ghost for at least 200 ticks and while it placed within the last 200 ticks,
     * then switches to the ghost that placed most recently.
     */
    public class_1297 focus(int filter) {
        focusTicks++;
        if (filter >= 0) {
            Ghost g = ghosts.get(filter);
            return g == null ? null : g.entity;
        }
        Ghost current = ghosts.get(focusActor);
        // Stays while fewer than 200 ticks have passed since choosing, or while the ghost placed
        // within the last 200.
        if (current != null && current.entity != null
                && (focusTicks < 200 || current.lastPlaced > focusTicks - 200)) {
            return current.entity;
        }
        Ghost best = null;
        for (Ghost g : ghosts.values()) {
            // Strict comparison: on a tie the first ghost in map order wins.
            if (g.entity != null && (best == null || g.lastPlaced > best.lastPlaced)) {
                best = g;
            }
        }
        if (best == null) {
            return null;
        }
        // focusTicks restarts at 0, so older lastPlaced values are clamped to 0 or less; otherwise
        // a placement at old tick 5000 would look recent for the next 5000 ticks.
        if (best.actor != focusActor) {
            focusActor = best.actor;
            focusTicks = 0;
            for (Ghost g : ghosts.values()) {
                g.lastPlaced = Math.min(g.lastPlaced, 0);
            }
        }
        return best.entity;
    }

    /** Records a placement by @p actor and swings their ghost's hand holding the placed block's item. */
    public void placed(int actor, int newState) {
        Ghost g = ghosts.get(actor);
        if (g != null) {
            // Recorded even without an entity or during cooldown, so focus still sees the
            // activity.
            g.lastPlaced = focusTicks;
        }
        if (g == null || g.entity == null || g.swingCooldown > 0) {
            return;
        }
        class_1792 item = class_2248.method_9531(newState).method_26204().method_8389();
        if (class_2248.method_9531(newState).method_26215()) {
            item = class_1802.field_8403;
        }
        // When the item is field_8162 the held item stays as it was, but the hand still swings.
        if (item != class_1802.field_8162) {
            g.entity.method_6122(class_1268.field_5808, new class_1799(item));
        }
        g.entity.method_6104(class_1268.field_5808);
        g.swingCooldown = 3;
    }

    public void removeAll() {
        for (Ghost g : ghosts.values()) {
            hide(g);
        }
    }

    /** Where the builder stands at @p gameTime (x,y,z + rot), or null when no nearby sample exists. */
    private static double[] poseAt(Ghost g, double gameTime) {
        long[] t = g.times;
        // Example: times [10, 20] and gameTime 15.3 search for 15, get -2, and give prev 0, next
        // 1; an exact hit uses that sample as prev.
        int i = Arrays.binarySearch(t, (long) Math.floor(gameTime));
        int prev = i >= 0 ? i : (-i) - 2;
        int next = prev + 1;
        Pose a = prev >= 0 ? g.poses.get(prev) : null;
        Pose b = next < t.length ? g.poses.get(next) : null;
        // Before the first sample, the first pose shows only when it is at most LINGER ticks
        // ahead.
        if (a == null) {
            return b != null && b.gameTime() - gameTime <= LINGER ? pose(b) : null;
        }
        if (b != null && b.gameTime() - a.gameTime() <= BREAK) {
            // Over a longer gap, hold the last sampled pose instead of interpolating.
            if (b.gameTime() - a.gameTime() > HOLD) {
                return pose(a);
            }
            // Equal times would divide by zero below.
            if (b.gameTime() == a.gameTime()) {
                return pose(b);
            }
            // Example: a at 10, b at 14, gameTime 12.5 gives f = 0.625.
            double f = (gameTime - a.gameTime()) / (b.gameTime() - a.gameTime());
            return new double[]{
                a.x() + (b.x() - a.x()) * f, a.y() + (b.y() - a.y()) * f, a.z() + (b.z() - a.z()) * f,
                a.yawDegrees() + wrap(b.yawDegrees() - a.yawDegrees()) * f,
                a.pitchDegrees() + wrap(b.pitchDegrees() - a.pitchDegrees()) * f
            };
        }
        // After a break, or past the last sample, linger on a, else show b if it is close ahead.
        if (gameTime - a.gameTime() <= LINGER) {
            return pose(a);
        }
        return b != null && b.gameTime() - gameTime <= LINGER ? pose(b) : null;
    }

    private static double[] pose(Pose p) {
        return new double[]{p.x(), p.y(), p.z(), p.yawDegrees(), p.pitchDegrees()};
    }

    /**
     * Result lies in [-180, 180), so yaw turns the short way: 170 to -170 gives a difference of
     * -340, wrapped to 20.
     */
    private static double wrap(double degrees) {
        degrees %= 360;
        if (degrees >= 180) {
            degrees -= 360;
        }
        if (degrees < -180) {
            degrees += 360;
        }
        return degrees;
    }

    private void show(Ghost g, double[] p, double allowed) {
        float yaw = (float) p[3];
        float pitch = (float) p[4];
        if (g.entity == null) {
            String name = names.get(g.actor);
            // When ids is shorter than names, the actor index stands in for the player's UUID.
            UUID realId = g.actor < ids.size() ? ids.get(g.actor) : new UUID(0, g.actor);
            // Derived from realId, so the ghost's UUID differs from the real player's yet stays
            // the same for that player across ghosts.
            UUID ghostId = UUID.nameUUIDFromBytes(("hindsight-ghost:" + realId).getBytes(StandardCharsets.UTF_8));
            GhostPlayer e = new GhostPlayer(level, new GameProfile(ghostId, name), realId);
            e.method_5838(ID_BASE - g.actor);
            snap(e, p, yaw, pitch);
            level.method_53875(e);
            g.entity = e;
            return;
        }
        GhostPlayer e = g.entity;
        double dx = p[0] - e.method_23317();
        double dy = p[1] - e.method_23318();
        double dz = p[2] - e.method_23321();
        // Moves larger than allowed, or through a block, go through snap; short unobstructed steps
        // take the other branch.
        if (dx * dx + dy * dy + dz * dz > allowed * allowed || blocked(e, p)) {
            snap(e, p, yaw, pitch);
        } else {
            e.method_5814(p[0], p[1], p[2]);
            e.method_36456(yaw);
            e.method_36457(pitch);
            e.method_5847(yaw);
            e.field_6283 = yaw;
        }
    }

    /** Whether a block collides with the ray from the ghost's body height to the target's body height. */
    private boolean blocked(GhostPlayer e, double[] p) {
        class_243 from = new class_243(e.method_23317(), e.method_23318() + 1.0, e.method_23321());
        class_243 to = new class_243(p[0], p[1] + 1.0, p[2]);
        // Very short moves skip the ray cast and count as unblocked.
        if (from.method_1025(to) < 0.04) {
            return false;
        }
        return level.method_17742(new class_3959(from, to, class_3959.class_3960.field_17558,
                class_3959.class_242.field_1348, e)).method_17783() != class_239.class_240.field_1333;
    }

    private static void snap(GhostPlayer e, double[] p, float yaw, float pitch) {
        e.method_5808(p[0], p[1], p[2], yaw, pitch);
        e.method_5847(yaw);
        e.field_6283 = yaw;
    }

    private void hide(Ghost g) {
        if (g.entity == null) {
            return;
        }
        // The entity is dropped, so the next show builds a new one.
        level.method_2945(g.entity.method_5628(), class_1297.class_5529.field_26999);
        g.entity = null;
    }
}
