package com.ralnobex.hindsight.client;

import com.ralnobex.hindsight.core.Box;
import com.ralnobex.hindsight.core.OrbitCamera;

import net.minecraft.class_1297;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_3959;
import net.minecraft.class_6335;

/**
 * Moves a camera marker around a build during playback. Modes:
 *
 * <ul>
 *   <li>{@link Mode#ORBIT}: circle the build centre, looking at it.
 *   <li>{@link Mode#FOLLOW}: chase an entity from behind and above, looking at it; without one it
 *       circles like the orbit.
 *   <li>{@link Mode#STILL}: hold the orbit pose without turning.
 *   <li>{@link Mode#PLAYER}: view through the player's own camera.
 * </ul>
 *
 * Angle, speed and the follow state advance per tick; the marker's previous pose is kept so it
 * interpolates between ticks.
 */
public final class CameraController {

    public enum Mode {
        ORBIT,
        FOLLOW,

        /** Holds the camera at its current orbit angle. */
        STILL,

        /** Views through the player's own camera. */
        PLAYER
    }

    /** Orbit speeds in degrees per second; the last one stands still. */
    public static final double[] SPEEDS = {4.0, 8.0, 15.0, 30.0, 0.0};

    /** When set, the marker is not interpolated between ticks. */
    public static boolean steady;

    private final Box box;

    private Mode mode = Mode.ORBIT;
    private class_6335 marker;

    // Orbit state:
    private double distance;

    private double height;
    private double angle; // degrees

    /**
     * Index into SPEEDS. It starts at 8 degrees per second, one full turn every 45 seconds.
     */
    private int speedIndex = 1;

    // Orientation last given to the marker.
    private float yaw;
    private float pitch;

    // Follow state: smoothed camera position and smoothed look point.
    private boolean following;
    private double fx;
    private double fy;
    private double fz;
    private double ax;
    private double ay;
    private double az;

    // Direction from the followed entity to the camera, fixed when following starts.
    private double offX;
    private double offZ;

    /**
     * Distance and height are the first two entries of OrbitCamera.framing for the box size.
     */
    public CameraController(final Box box) {
        this.box = box;
        final double[] framing = OrbitCamera.framing(box.sizeX(), box.sizeY(), box.sizeZ());
        this.distance = framing[0];
        this.height = framing[1];
    }

    public Mode mode() {
        return mode;
    }

    public double speed() {
        return SPEEDS[speedIndex];
    }

    /** Spawns the marker and jumps it to the starting pose (no lag on the first frame). */
    public void start() {
        final class_310 mc = class_310.method_1551();

        // Without a world and a player no marker is made, so tick does nothing and apply falls
        // back to the player.
        if (mc.field_1687 != null && mc.field_1724 != null) {
            // Start at the player's bearing from the build.
            final double dx = mc.field_1724.method_23317() - box.centerX();
            final double dz = mc.field_1724.method_23321() - box.centerZ();
            // Uses the same convention as pose(), where x adds sin(a) and z subtracts cos(a), so
            // the camera starts on the player's side of the build.
            this.angle = Math.toDegrees(Math.atan2(dx, -dz));

            this.marker = McClient.newMarker(mc.field_1687);

            final OrbitCamera.Pose p = pose();

            this.yaw = p.yaw();
            this.pitch = p.pitch();
            this.marker.method_5814(p.x(), p.y(), p.z());
            // The previous position is set equal to the current one so the first frame does not
            // interpolate from where the marker spawned.
            this.marker.field_6014 = p.x();
            this.marker.field_6036 = p.y();
            this.marker.field_5969 = p.z();
            this.marker.method_36456(yaw);
            this.marker.method_36457(pitch);
            this.marker.field_5982 = yaw;
            this.marker.field_6004 = pitch;

            // Switches the view to the marker unless the mode is PLAYER.
            apply();
        }
    }

    /** Per 20Hz tick. Advances the orbit or follow and moves + rotates the marker (lagged). */
    public void tick(final class_1297 follow) {
        if (marker == null) {
            return;
        }

        // At the default 8 degrees per second this is 0.4 degrees per tick.
        if (mode == Mode.ORBIT || (mode == Mode.FOLLOW && follow == null && !following)) {
            // Degrees per second over 20 ticks per second. Follow only turns while it has no entity.
            angle += speed() / 20.0;
        }

        OrbitCamera.Pose p = (mode == Mode.FOLLOW && follow != null)
                ? followPose(follow)
                : pose();

        // Orbit and still views keep the camera clear of blocks once it is outside the build's box.
        if (mode == Mode.ORBIT || mode == Mode.STILL) {
            // The line runs from the box centre at half height out to the camera.
            final double[] edge = leaving(box.centerX(),
                    (box.minY() + box.maxY()) / 2.0,
                    box.centerZ(),
                    p.x(),
                    p.y(),
                    p.z());
            if (edge != null) {
                // The clip starts at the box edge, so blocks of the build itself never pull the
                // camera in.
                final double[] c = clip(edge[0], edge[1], edge[2], p.x(), p.y(), p.z());
                p = new OrbitCamera.Pose(c[0], c[1], c[2], p.yaw(), p.pitch());
            }
        }

        // Fall back to the orbit pose if anything went non-finite.
        if (!finite(p)) {
            // Clearing this makes the next follow reseed its position instead of easing from a bad
            // value.
            following = false;
            p = pose();
        }

        // yaw carries over between ticks. Once non-finite, it would stay that way through the +=
        // below.
        if (!Float.isFinite(yaw)) {
            yaw = p.yaw();
        }

        // Outside of following, the next follow starts fresh.
        if (mode != Mode.FOLLOW || follow == null) {
            following = false;
        }

        // Last tick's pose becomes the previous one for interpolation.
        marker.field_6014 = marker.method_23317();
        marker.field_6036 = marker.method_23318();
        marker.field_5969 = marker.method_23321();
        marker.field_5982 = yaw;
        marker.field_6004 = pitch;

        yaw += class_3532.method_15393(p.yaw() - yaw); // shortest-arc approach, wrapped to [-180,180]
        // Pitch jumps straight to the target, unlike yaw.
        pitch = p.pitch();

        marker.method_5814(p.x(), p.y(), p.z());
        marker.method_36456(yaw);
        marker.method_36457(pitch);

        // Steady: previous pose equals the current one, so nothing interpolates.
        if (steady) {
            marker.field_6014 = p.x();
            marker.field_6036 = p.y();
            marker.field_5969 = p.z();
            marker.field_5982 = yaw;
            marker.field_6004 = pitch;
        }
    }

    private static boolean finite(final OrbitCamera.Pose p) {
        return Double.isFinite(p.x())
                && Double.isFinite(p.y())
                && Double.isFinite(p.z())
                && Float.isFinite(p.yaw())
                && Float.isFinite(p.pitch());
    }

    /** The chase cam: eased toward a spot behind and above the entity, pulled in when blocks are in the way. */
    private OrbitCamera.Pose followPose(final class_1297 e) {
        // An entity with non-finite coordinates gets the orbit pose, and the follow state is left
        // as it is.
        if (!Double.isFinite(e.method_23317())
                || !Double.isFinite(e.method_23318())
                || !Double.isFinite(e.method_23321())) {
            return pose();
        }

        final double cx = e.method_23317();
        final double cy = e.method_23318() + 1.0; // chest height
        final double cz = e.method_23321();

        // A new chase takes its direction from the current orbit angle.
        if (!following) {
            // Uses the same convention as pose(), so the chase starts on the side where the orbit
            // camera was.
            final double a = Math.toRadians(angle);
            offX = Math.sin(a);
            offZ = -Math.cos(a);
        }
        final double tx = cx + offX * followDistance;
        // At the default follow distance of 5, the camera sits 3.5 blocks above chest height.
        final double ty = cy + 2.0 + followDistance * 0.3;
        final double tz = cz + offZ * followDistance;

        if (!following) {
            // The first chase tick snaps to the target with no easing.
            fx = tx;
            fy = ty;
            fz = tz;
            ax = cx;
            ay = cy;
            az = cz;
            following = true;
        } else {
            // Eased toward the target each tick; the look point follows more loosely still.
            fx += step(tx - fx);
            fy += step(ty - fy);
            fz += step(tz - fz);
            // At 5% per tick, about 64% of the gap is closed after 20 ticks.
            ax += (cx - ax) * 0.05;
            ay += (cy - ay) * 0.05;
            az += (cz - az) * 0.05;
        }

        // The clip runs from the look point, so blocks between the entity and the camera pull the
        // camera in.
        final double[] c = clip(ax, ay, az, fx, fy, fz);
        return OrbitCamera.lookAt(c[0], c[1], c[2], ax, ay, az);
    }

    /** One easing step, capped at 0.12 blocks per tick. */
    private static double step(final double d) {
        // A gap of 2 blocks moves 0.06. A gap of 10 blocks would move 0.3 but is capped at 0.12.
        return class_3532.method_15350(d * 0.03, -0.12, 0.12);
    }

    /**
     * Pulls the camera at {@code (cx,cy,cz)} toward the look point {@code (ax,ay,az)} so it stops
     * 0.35 blocks short of the first block in between. Only ever moves the camera in, never out, so
     * a clear line passes through untouched.
     */
    static double[] clip(
            final double ax,
            final double ay,
            final double az,
            final double cx,
            final double cy,
            final double cz) {
        final class_310 mc = class_310.method_1551();

        if (mc.field_1687 == null || mc.field_1724 == null) {
            return new double[] {cx, cy, cz};
        }

        final class_243 from = new class_243(ax, ay, az);
        final class_243 to = new class_243(cx, cy, cz);
        final double length = to.method_1020(from).method_1033();

        // A line of zero length has nothing to trace.
        if (length < 1e-6) {
            return new double[] {cx, cy, cz};
        }

        // Trace from the eight corners of a small cube around the line and keep the nearest hit.
        double best = 1.0;
        // The bits of i pick the sign on each axis, giving the eight corners at ±0.1.
        for (int i = 0; i < 8; i++) {
            final class_243 off = new class_243((i & 1) * 2 - 1, ((i >> 1) & 1) * 2 - 1, ((i >> 2) & 1) * 2 - 1)
                    .method_1021(0.1);
            final class_239 hit = mc.field_1687.method_17742(new class_3959(
                    from.method_1019(off),
                    to.method_1019(off),
                    class_3959.class_3960.field_23142,
                    class_3959.class_242.field_1348,
                    mc.field_1724));

            if (hit.method_17783() != class_239.class_240.field_1333) {
                // Each hit is measured from its own offset start, as a fraction of the length of
                // the centre line.
                best = Math.min(best, hit.method_17784().method_1020(from.method_1019(off)).method_1033() / length);
            }
        }

        if (best >= 1.0) {
            return new double[] {cx, cy, cz};
        }

        // For length 10 with the nearest hit at 0.6, this gives 0.6 - 0.035 = 0.565. The camera is
        // never placed closer than 10% of the line.
        best = Math.max(0.1, best - 0.35 / length);

        return new double[] {ax + (cx - ax) * best, ay + (cy - ay) * best, az + (cz - az) * best};
    }

    /**
     * The point where the line from {@code (ax,ay,az)} to {@code (cx,cy,cz)} leaves the build's box,
     * padded by one block below and two above; {@code null} if it does not leave it on the way.
     */
    private double[] leaving(double ax, double ay, double az, double cx, double cy, double cz) {
        // If the line has no length on any axis, t stays at MAX_VALUE and the result is null.
        double t = Double.MAX_VALUE;

        final double[] from = {ax, ay, az};
        final double[] home = {cx, cy, cz};
        // The padding is 1 block on every low side and 2 on every high side.
        final double[] lo = {box.minX() - 1, box.minY() - 1, box.minZ() - 1};
        final double[] hi = {box.maxX() + 2, box.maxY() + 2, box.maxZ() + 2};

        for (int i = 0; i < 3; i++) {
            final double d = home[i] - from[i];
            if (Math.abs(d) < 1e-9) {
                continue;
            }
            // For each axis, the distance to the side being moved toward. The nearest side wins.
            t = Math.min(t, ((d > 0 ? hi[i] : lo[i]) - from[i]) / d);
        }

        // The end point is inside the box.
        if (t >= 1.0 || t <= 0.0) {
            return null;
        }

        return new double[] {ax + (cx - ax) * t, ay + (cy - ay) * t, az + (cz - az) * t};
    }

    /**
     * Zoom keeps this between 1.5 and 24 blocks.
     */
    private double followDistance = 5.0;

    /** The orbit pose at the current angle/distance/height. */
    private OrbitCamera.Pose pose() {
        final double a = Math.toRadians(angle);
        final double x = box.centerX() + Math.sin(a) * distance;
        final double z = box.centerZ() - Math.cos(a) * distance;

        // The orbit looks at a point 35% of the way up the build.
        final double y = box.minY() + box.sizeY() * 0.35 + height;

        // The camera sits `height` blocks above the point it looks at.
        return OrbitCamera.lookAt(x, y, z, box.centerX(), box.minY() + box.sizeY() * 0.35, box.centerZ());
    }

    /** Sets the mode and (re)applies the camera subject. */
    public void setMode(final Mode mode) {
        this.mode = mode;
        apply();
    }

    /** The orbit distance and height. */
    public double[] framing() {
        return new double[] {distance, height};
    }

    /** Sets the orbit framing directly. */
    public void setFraming(final double distance, final double height) {
        this.distance = distance;
        this.height = height;
    }

    public void setSpeed(final int index) {
        // The index is clamped to 0 through 4.
        this.speedIndex = Math.max(0, Math.min(SPEEDS.length - 1, index));
    }

    public int speedIndex() {
        return speedIndex;
    }

    public void cycleMode() {
        // The cycle follows the declaration order ORBIT, FOLLOW, STILL, PLAYER, then back to
        // ORBIT. Reordering the enum changes it.
        mode = Mode.values()[(mode.ordinal() + 1) % Mode.values().length];
        apply();
    }

    public void setAngle(final double degrees) {
        this.angle = degrees;
    }

    public void cycleSpeed() {
        // Wraps from the standing-still entry back to 4 degrees per second.
        speedIndex = (speedIndex + 1) % SPEEDS.length;
    }

    public void zoom(final double factor) {
        // Both distances scale together. At the limit, 600 times 1.1 stays 600.
        this.followDistance = class_3532.method_15350(followDistance * factor, 1.5, 24.0);
        distance = class_3532.method_15350(distance * factor, 4.0, 600.0);
    }

    /** Moves the orbit camera up or down by {@code by} blocks. */
    public void raise(final double by) {
        // Height can go as low as the build is tall, so the camera can drop below the build.
        height = class_3532.method_15350(height + by, -box.sizeY(), 400.0);
    }

    private void apply() {
        final class_310 mc = class_310.method_1551();

        // Every mode but PLAYER views through the marker.
        if (mode != Mode.PLAYER && marker != null) {
            mc.method_1504(marker);
        } else if (mc.field_1724 != null) {
            mc.method_1504(mc.field_1724);
        }
    }

    /** Drops the marker and gives the camera back to the player. */
    public void stop() {
        final class_310 mc = class_310.method_1551();

        if (mc.field_1724 != null) {
            mc.method_1504(mc.field_1724);
        }
        // From here on, tick does nothing until start makes a new marker.
        marker = null;
    }
}
