package com.ralnobex.hindsight.core.replay;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntFunction;

/**
 * The editable camera and timeline of a recording: supporting points in order, each applying to
 * the stretch until the next.
 */
public final class CameraPath {
    public enum Interp {
        LINEAR("linear"),
        CUBIC("cubic-spline"),
        /** Keeps passing through the waypoints ("catmull-rom-spline"); the default. */
        CATMULL_ROM("catmull-rom-spline");

        /**
         * These strings are what is written and matched when reading; renaming one leaves saved
         * files unreadable.
         */
        public final String json;
        Interp(String json) { this.json = json; }
    }

    /** Maps a video timestamp to a point in the source recording. */
    public static final class TimeKey {
        public long video;
        public int replay;

        public TimeKey(long video, int replay) {
            this.video = video;
            this.replay = replay;
        }
    }

    /**
     * A camera supporting point: the pose at that moment, plus the field of view, the time of day
     * and the entity to follow.
     */
    public static final class CamKey {
        public long video;
        public double x, y, z;
        public float yaw, pitch, roll;
        /** The entity spectated from this point, or -1. */
        public int spectate = -1;
        /** The interpolation of the segment starting here, overriding the path's; null for the path's. */
        public Interp fixed;
        /**
         * Read only when fixed is set.
         */
        public double fixedAlpha = 0.5;
        /** The field of view at this point, or NaN to leave it be. */
        public float fov = Float.NaN;
        /** The time of day at this point, or -1 to leave it be. */
        public long dayTime = -1;
        /** The entity the camera follows, or -1. */
        public int follow = -1;
        /** The camera's place relative to it. */
        public double fx, fy, fz;
        /** Whether that place turns with the entity's yaw. */
        public boolean followRelative;

        public CamKey(long video, double x, double y, double z, float yaw, float pitch, float roll) {
            this.video = video;
            this.x = x;
            this.y = y;
            this.z = z;
            this.yaw = yaw;
            this.pitch = pitch;
            this.roll = roll;
        }
    }

    public record Pose(double x, double y, double z, float yaw, float pitch, float roll, int spectate) {}

    public final List<TimeKey> time = new ArrayList<>();
    public final List<CamKey> camera = new ArrayList<>();
    public Interp interp = Interp.CATMULL_ROM;
    public double alpha = 0.5;
    /** How much the camera shakes; 0 or less for none. */
    public double shake;

    public boolean isEmpty() {
        return time.isEmpty() && camera.isEmpty();
    }

    public void sort() {
        // List.sort is stable, so points with equal times keep their insertion order.
        time.sort(Comparator.comparingLong(k -> k.video));
        camera.sort(Comparator.comparingLong(k -> k.video));
    }

    public long length() {
        long end = 0;
        // Relies on sorted lists; 0 when both are empty.
        if (!time.isEmpty()) end = Math.max(end, time.getLast().video);
        if (!camera.isEmpty()) end = Math.max(end, camera.getLast().video);
        return end;
    }

    public void putTime(long video, int replay) {
        time.removeIf(k -> k.video == video);
        time.add(new TimeKey(video, replay));
        sort();
    }

    public CamKey putCamera(long video, double x, double y, double z, float yaw, float pitch) {
        // Replaces any point at the same time, dropping that point's fov, day time and follow
        // settings. The returned point is the one stored, so the caller can set them.
        camera.removeIf(key -> key.video == video);
        var k = new CamKey(video, x, y, z, yaw, pitch, 0);
        camera.add(k);
        sort();
        return k;
    }

    public int replayAt(long video) {
        if (time.isEmpty()) return -1;
        if (video <= time.getFirst().video) return time.getFirst().replay;
        if (video >= time.getLast().video) return time.getLast().replay;
        for (int i = 0; i + 1 < time.size(); i++) {
            var a = time.get(i);
            var b = time.get(i + 1);
            if (video > b.video) continue;
            // Example: replay 100 at 0 and 300 at 1000 give 150 at 250. Equal times take the later
            // point.
            double t = b.video == a.video ? 1.0 : (double) (video - a.video) / (b.video - a.video);
            return (int) Math.round(a.replay + (b.replay - a.replay) * t);
        }
        return time.getLast().replay;
    }

    /** The camera pose at a video timestamp, or null when there are no camera points. */
    public Pose cameraAt(long video) {
        return cameraAt(video, id -> null);
    }

    /** As {@link #cameraAt}, resolving a following point against the live entities. */
    public Pose cameraAt(long video, IntFunction<double[]> entities) {
        if (camera.isEmpty()) return null;

        // Follow points are only known against the live entities: resolve them to concrete
        // positions for this moment, sampling the path as usual, then put the hand-placed
        // values back.
        resolveFollows(entities);
        // The finally puts the hand-placed values back even when sampling throws, so a follow
        // point never keeps a resolved position.
        try {
            return cameraAtResolved(video);
        } finally {
            unresolveFollows();
        }
    }

    private final List<double[]> saved = new ArrayList<>();

    /**
     * One list per sampling, holding a row per camera point in camera order: null for a point left
     * as placed, else its saved x, y, z, yaw and pitch. Because it lives on the path, sample a
     * path once at a time; a nested or concurrent cameraAt would overwrite the rows being
     * restored.
     */
    private void resolveFollows(IntFunction<double[]> entities) {
        saved.clear();
        for (var k : camera) {
            double[] e = k.follow >= 0 ? entities.apply(k.follow) : null;
            if (e == null) {
                saved.add(null);
                continue;
            }
            saved.add(new double[] { k.x, k.y, k.z, k.yaw, k.pitch });
            if (k.followRelative && e.length > 4) {
                double yaw = Math.toRadians(e[4]);
                double ax = -Math.sin(yaw), az = Math.cos(yaw);
                double rx = -Math.cos(yaw), rz = -Math.sin(yaw);
                // The offset is turned by the entity's yaw: fz runs along (-sin yaw, cos yaw) and
                // fx along (-cos yaw, -sin yaw). At yaw 0, fz = 2 puts the camera 2 further along
                // +z and fx = 1 puts it 1 along -x.
                k.x = e[0] + rx * k.fx + ax * k.fz;
                k.y = e[1] + k.fy;
                k.z = e[2] + rz * k.fx + az * k.fz;
            } else {
                k.x = e[0] + k.fx;
                k.y = e[1] + k.fy;
                k.z = e[2] + k.fz;
            }
            // Aim at the target from wherever we ended up.
            double dx = e[0] - k.x, dy = (e[1] + e[3]) - (k.y + 1.62), dz = e[2] - k.z;
            // Yaw from atan2(-dx, dz): a target straight along +z gives 0, one along +x gives -90.
            // Pitch is negative when the target is above.
            k.yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
            k.pitch = (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
        }
    }

    private void unresolveFollows() {
        // Stops at the shorter list, so points added or removed while resolved are not written
        // over.
        for (int i = 0; i < saved.size() && i < camera.size(); i++) {
            var s = saved.get(i);
            if (s == null) continue;
            var k = camera.get(i);
            k.x = s[0];
            k.y = s[1];
            k.z = s[2];
            k.yaw = (float) s[3];
            k.pitch = (float) s[4];
        }
        saved.clear();
    }

    /**
     * The entity the camera follows at a moment, when the stretch around it follows the same one
     * in the same way. -1 otherwise.
     */
    public int relativeFollowAt(long video) {
        if (camera.isEmpty()) return -1;
        if (camera.size() == 1 || video <= camera.getFirst().video) return relative(camera.getFirst());
        if (video >= camera.getLast().video) return relative(camera.getLast());
        // Same segment search as cameraAtResolved, so both agree on which two points surround a
        // moment.
        int seg = 0;
        while (seg + 2 < camera.size() && video > camera.get(seg + 1).video) seg++;
        int a = relative(camera.get(seg)), b = relative(camera.get(seg + 1));
        return a >= 0 && a == b ? a : -1;
    }

    private static int relative(CamKey k) {
        return k.followRelative && k.follow >= 0 ? k.follow : -1;
    }

    /**
     * Moves from one point towards another, framerate-independently: the gap closes a fixed share
     * for every {@code tau} seconds however long the frame took.
     */
    public static double[] approach(double[] from, double[] to, double dtSeconds, double tau) {
        // dt equal to tau closes about 63% of the gap, and two such frames about 86%, the same as
        // one frame of 2 tau. A negative dt is clamped to 0, so nothing moves. Only the first
        // three components are read.
        double k = 1 - Math.exp(-Math.max(0, dtSeconds) / tau);
        return new double[] {
            from[0] + (to[0] - from[0]) * k,
            from[1] + (to[1] - from[1]) * k,
            from[2] + (to[2] - from[2]) * k,
        };
    }

    /**
     * The field of view at a video timestamp, or NaN when no supporting point names one.
     * Eased between the two around it, so a zoom glides.
     */
    public float fovAt(long video) {
        // Relies on camera being sorted: a ends as the last point with a field of view at or
        // before video, b as the first one after it.
        CamKey a = null, b = null;
        for (var k : camera) {
            if (Float.isNaN(k.fov)) continue;
            if (k.video <= video) a = k;
            else if (b == null) b = k;
        }
        if (a == null && b == null) return Float.NaN;
        if (a == null) return b.fov;
        if (b == null) return a.fov;
        // Example: fov 70 at 0 and 90 at 1000; at 250, smooth(0.25) is 0.15625, giving 73.125.
        double u = smooth((double) (video - a.video) / Math.max(1, b.video - a.video));
        return (float) (a.fov + (b.fov - a.fov) * u);
    }

    /**
     * The time of day, in ticks (0 sunrise, 6000 noon), interpolated between the two keyframes
     * around a moment. -1 when no supporting point names one, so an untouched day cycle keeps going.
     */
    public long dayTimeAt(long video) {
        CamKey a = null, b = null;
        for (var k : camera) {
            if (k.dayTime < 0) continue;
            if (k.video <= video) a = k;
            else if (b == null) b = k;
        }
        if (a == null && b == null) return -1;
        if (a == null) return b.dayTime;
        if (b == null) return a.dayTime;
        // Always step forward, wrapping past midnight: 23000 -> 500 is 1500 ticks forward.
        long to = b.dayTime < a.dayTime ? b.dayTime + 24000 : b.dayTime;
        // Example: 23000 at 0 and 500 at 1000; at 750, 23000 + 1500 * 0.75 = 24125, which the
        // modulo turns into 125.
        double u = (double) (video - a.video) / Math.max(1, b.video - a.video);
        return Math.round(a.dayTime + (to - a.dayTime) * u) % 24000;
    }

    /**
     * An offset to lay over the camera's position and rotation at this moment, or null when
     * still. Smooth noise, not random per frame: the camera jitters, it does not glitch.
     */
    public double[] shakeAt(long video) {
        if (shake <= 0) return null;
        // Several incommensurate sines make it look less like a metronome.
        double t = video / 1000.0;
        // wave stays within ±1 (0.6 + 0.4), so at shake 1 the first offset stays within ±0.04. The
        // sines take video / 1000 as their time.
        return new double[] {
            shake * 0.04 * wave(t, 0.61, 1.73, 0.3),
            shake * 0.03 * wave(t, 0.83, 2.11, 1.7),
            shake * 0.04 * wave(t, 0.47, 1.37, 2.9),
            shake * 0.9 * wave(t, 0.53, 1.19, 4.1),
            shake * 0.7 * wave(t, 0.71, 1.61, 5.3),
        };
    }

    private static double wave(double t, double f1, double f2, double phase) {
        return Math.sin(t * f1 * 2 * Math.PI + phase) * 0.6
            + Math.sin(t * f2 * 2 * Math.PI + phase * 1.7) * 0.4;
    }

    private static double smooth(double t) {
        // Clamped smoothstep: 0 and 1 map to themselves, 0.25 to 0.15625, 0.5 to 0.5.
        t = Math.max(0, Math.min(1, t));
        return t * t * (3 - 2 * t);
    }

    private Pose cameraAtResolved(long video) {
        if (camera.size() == 1 || video <= camera.getFirst().video) return pose(camera.getFirst());
        if (video >= camera.getLast().video) return pose(camera.getLast());

        // With video strictly between the first and last points, this stops at the segment holding
        // it; seg + 1 never passes the last index.
        int seg = 0;
        while (seg + 2 < camera.size() && video > camera.get(seg + 1).video) seg++;
        var a = camera.get(seg);
        var b = camera.get(seg + 1);
        double u = b.video == a.video ? 1.0 : (double) (video - a.video) / (b.video - a.video);

        // Between two spectating points the camera holds the first one's entity until the
        // second point is reached.
        if (a.spectate >= 0 && b.spectate >= 0) {
            // The position stays at the first point for the whole segment; only the entity
            // changes, and only once u reaches 1.
            return new Pose(a.x, a.y, a.z, a.yaw, a.pitch, a.roll, u < 1 ? a.spectate : b.spectate);
        }

        // Interpolate over the whole run of neighbouring segments sharing this interpolation,
        // so the splines see the points beyond this segment.
        int from = seg, to = seg + 1;
        // Segment i runs from point i to point i+1, so a run reaching point 'to' covers segments
        // from .. to-1. A segment between two spectating points ends a run, since sameRun rejects
        // it.
        var type = segInterp(seg);
        double alpha = segAlpha(seg);
        while (from > 0 && sameRun(from - 1, type, alpha)) from--;
        while (to < camera.size() - 1 && sameRun(to, type, alpha)) to++;

        int n = to - from + 1;
        double[] ts = new double[n];
        double[][] values = new double[6][n]; // x y z yaw pitch roll
        float[] last = null;
        for (int i = 0; i < n; i++) {
            var k = camera.get(from + i);
            ts[i] = k.video;
            // Unwrap the yaw so it interpolates through 180 the short way.
            float[] rot = { k.yaw, k.pitch, k.roll };
            // Each angle is unwrapped against the previous one, not the stored value, so a run
            // 170, -170 becomes 170, 190 and moves 20 degrees, not 340. Pitch and roll get the
            // same treatment.
            if (last != null) for (int c = 0; c < 3; c++) rot[c] = last[c] + wrap(rot[c] - last[c]);
            last = rot;
            values[0][i] = k.x; values[1][i] = k.y; values[2][i] = k.z;
            values[3][i] = rot[0]; values[4][i] = rot[1]; values[5][i] = rot[2];
        }

        int local = seg - from;
        double[] out = new double[6];
        switch (type) {
            case LINEAR -> {
                for (int c = 0; c < 6; c++) {
                    out[c] = values[c][local] + (values[c][local + 1] - values[c][local]) * u;
                }
            }
            case CUBIC -> {
                for (int c = 0; c < 6; c++) out[c] = naturalSpline(ts, values[c], video);
            }
            case CATMULL_ROM -> {
                // Position and rotation are two separate curves: channels 0-2 and 3-5 each get
                // knot spacing from their own three-component distance.
                catmullRom(values, 0, local, u, alpha, out);
                catmullRom(values, 3, local, u, alpha, out);
            }
        }
        return new Pose(out[0], out[1], out[2], (float) out[3], (float) out[4], (float) out[5], -1);
    }

    /** The interpolation of the segment starting at index {@code seg}. */
    private Interp segInterp(int seg) {
        var k = camera.get(seg);
        return k.fixed != null ? k.fixed : interp;
    }

    private double segAlpha(int seg) {
        var k = camera.get(seg);
        return k.fixed != null ? k.fixedAlpha : alpha;
    }

    /**
     * Whether segment {@code seg} belongs in the same interpolation run: not spectating, and in
     * agreement about its type and, for Catmull-Rom, its alpha.
     */
    private boolean sameRun(int seg, Interp type, double alpha) {
        var a = camera.get(seg);
        var b = camera.get(seg + 1);
        if (a.spectate >= 0 && b.spectate >= 0) return false;
        return segInterp(seg) == type
            && (type != Interp.CATMULL_ROM || segAlpha(seg) == alpha);
    }

    private static Pose pose(CamKey k) {
        return new Pose(k.x, k.y, k.z, k.yaw, k.pitch, k.roll, k.spectate);
    }

    static float wrap(float degrees) {
        // Java's % keeps the sign, so the two adjustments bring the result into [-180, 180): 350
        // gives -10, -190 gives 170.
        degrees %= 360;
        if (degrees >= 180) degrees -= 360;
        if (degrees < -180) degrees += 360;
        return degrees;
    }

    /**
     * Catmull-Rom between {@code v[c0 .. c0+2][i]} and {@code [i+1]}, with knots spaced by the
     * distance between points raised to {@code alpha}, evaluated by the Barry-Goldman recursion.
     *
     * <p>A missing neighbour at either end is the mirror of the far point of the segment.
     */
    private static void catmullRom(double[][] v, int c0, int i, double u, double alpha, double[] out) {
        int n = v[0].length;
        double[][] p = new double[4][3];
        for (int c = 0; c < 3; c++) {
            double p1 = v[c0 + c][i], p2 = v[c0 + c][i + 1];
            p[1][c] = p1;
            p[2][c] = p2;
            // A missing neighbour is mirrored: with p1 = 0 and p2 = 10, the point before becomes
            // -10.
            p[0][c] = i > 0 ? v[c0 + c][i - 1] : 2 * p1 - p2;
            p[3][c] = i + 2 < n ? v[c0 + c][i + 2] : 2 * p2 - p1;
        }
        double t0 = 0, t1 = t0 + knot(p[0], p[1], alpha), t2 = t1 + knot(p[1], p[2], alpha), t3 = t2 + knot(p[2], p[3], alpha);
        if (t2 - t1 < 1e-9) {
            for (int c = 0; c < 3; c++) out[c0 + c] = p[1][c] + (p[2][c] - p[1][c]) * u;
            return;
        }
        double t = t1 + (t2 - t1) * u;
        for (int c = 0; c < 3; c++) {
            double a1 = lerp(p[0][c], p[1][c], t0, t1, t);
            double a2 = lerp(p[1][c], p[2][c], t1, t2, t);
            double a3 = lerp(p[2][c], p[3][c], t2, t3, t);
            double b1 = lerp(a1, a2, t0, t2, t);
            double b2 = lerp(a2, a3, t1, t3, t);
            out[c0 + c] = lerp(b1, b2, t1, t2, t);
        }
    }

    private static double knot(double[] a, double[] b, double alpha) {
        double d = Math.sqrt((b[0] - a[0]) * (b[0] - a[0]) + (b[1] - a[1]) * (b[1] - a[1]) + (b[2] - a[2]) * (b[2] - a[2]));
        // The floor keeps the knots strictly increasing when two points coincide, so the lerps
        // below never divide by zero. Alpha 0 spaces them evenly, 0.5 by the square root of the
        // distance.
        return Math.max(Math.pow(d, alpha), 1e-4);
    }

    private static double lerp(double a, double b, double ta, double tb, double t) {
        // Coincident knots yield the later value.
        if (tb - ta < 1e-12) return b;
        return a + (b - a) * (t - ta) / (tb - ta);
    }

    /** Natural cubic spline through {@code (ts[i], vs[i])}, evaluated at {@code t}. */
    static double naturalSpline(double[] ts, double[] vs, double t) {
        int n = ts.length;
        // Two points give a straight line, same as linear.
        if (n == 2) {
            double u = ts[1] == ts[0] ? 1.0 : (t - ts[0]) / (ts[1] - ts[0]);
            return vs[0] + (vs[1] - vs[0]) * u;
        }
        double[] h = new double[n - 1];
        // Equal times are floored to 1e-9 rather than dividing by zero.
        for (int i = 0; i < n - 1; i++) h[i] = Math.max(ts[i + 1] - ts[i], 1e-9);

        double[] a = new double[n], b = new double[n], c = new double[n], d = new double[n], m = new double[n];
        // The end rows are 1 with a zero right-hand side, pinning the second derivative to 0 at
        // both ends (the natural boundary).
        b[0] = 1;
        b[n - 1] = 1;
        for (int i = 1; i < n - 1; i++) {
            a[i] = h[i - 1];
            b[i] = 2 * (h[i - 1] + h[i]);
            c[i] = h[i];
            d[i] = 6 * ((vs[i + 1] - vs[i]) / h[i] - (vs[i] - vs[i - 1]) / h[i - 1]);
        }
        // Forward elimination of the tridiagonal system; a[n-1] is 0, so the last row keeps b = 1.
        for (int i = 1; i < n; i++) {
            double w = a[i] / b[i - 1];
            b[i] -= w * c[i - 1];
            d[i] -= w * d[i - 1];
        }
        m[n - 1] = d[n - 1] / b[n - 1];
        for (int i = n - 2; i >= 0; i--) m[i] = (d[i] - c[i] * m[i + 1]) / b[i];

        // The last segment also serves any t past the final time.
        int i = 0;
        while (i < n - 2 && t > ts[i + 1]) i++;
        double x0 = ts[i], x1 = ts[i] + h[i];
        double A = (x1 - t) / h[i], B = (t - x0) / h[i];
        return A * vs[i] + B * vs[i + 1] + ((A * A * A - A) * m[i] + (B * B * B - B) * m[i + 1]) * h[i] * h[i] / 6;
    }

    /**
     * The editable timelines by key.
     *
     * <p>Reading KEEPS what it could not turn into a path, and writing puts it back unchanged.
     */
    public static final class Timelines {
        public final Map<String, CameraPath> paths = new LinkedHashMap<>();
        public final Map<String, JsonElement> unreadable = new LinkedHashMap<>();

        /** The timeline under the empty key, created when missing. */
        public CameraPath current() {
            return paths.computeIfAbsent("", k -> new CameraPath());
        }

        public static Timelines read(byte[] json) {
            var t = new Timelines();
            if (json == null) return t;
            // A document whose root is not an object throws out of read. Only failures within a
            // single entry are kept aside.
            var root = JsonParser.parseString(new String(json, StandardCharsets.UTF_8)).getAsJsonObject();
            for (var e : root.entrySet()) {
                try {
                    t.paths.put(e.getKey(), fromJson(e.getValue().getAsJsonArray()));
                } catch (RuntimeException ex) {
                    t.unreadable.put(e.getKey(), e.getValue());
                }
            }
            return t;
        }

        public byte[] write() {
            var root = new JsonObject();
            for (var e : paths.entrySet()) root.add(e.getKey(), e.getValue().toJson());
            // Ones we could not make sense of stay as they were found.
            for (var e : unreadable.entrySet()) {
                // A readable path wins over an unreadable entry under the same key.
                if (!root.has(e.getKey())) root.add(e.getKey(), e.getValue());
            }
            // Nulls are kept: a fixed keyframe is marked by an interpolationFixed key whose value is null.
            return Mcpr.GSON.newBuilder().serializeNulls().create().toJson(root).getBytes(StandardCharsets.UTF_8);
        }
    }

    /**
     * Two paths, one for the time keyframes and one for the camera keyframes, each with its
     * keyframes, segments and interpolators.
     */
    public JsonArray toJson() {
        // Sorts the lists in place before writing.
        sort();
        var timeline = new JsonArray();

        var timePath = new JsonObject();
        var keys = new JsonArray();
        for (var k : time) {
            var props = new JsonObject();
            props.addProperty("timestamp", k.replay);
            keys.add(keyframe(k.video, props));
        }
        timePath.add("keyframes", keys);
        var segments = new JsonArray();
        for (int i = 0; i + 1 < time.size(); i++) segments.add(0);
        timePath.add("segments", segments);
        var interps = new JsonArray();
        // Every time segment points at the one linear interpolator, index 0.
        if (time.size() > 1) interps.add(interpolator(Interp.LINEAR, 0.5, "timestamp"));
        timePath.add("interpolators", interps);
        timeline.add(timePath);

        var camPath = new JsonObject();
        keys = new JsonArray();
        for (var k : camera) {
            var props = new JsonObject();
            props.add("camera:position", array(k.x, k.y, k.z));
            props.add("camera:rotation", array(k.yaw, k.pitch, k.roll));
            if (k.spectate >= 0) props.addProperty("spectate", k.spectate);
            // Only the presence of the key is read back, so the value is null.
            if (k.fixed != null) props.add("interpolationFixed", JsonNull.INSTANCE);
            keys.add(keyframe(k.video, props));
        }
        camPath.add("keyframes", keys);
        // Consecutive segments that agree share one interpolator; a change starts a new one.
        segments = new JsonArray();
        interps = new JsonArray();
        String lastSig = null;
        for (int i = 0; i + 1 < camera.size(); i++) {
            boolean spectator = camera.get(i).spectate >= 0 && camera.get(i + 1).spectate >= 0;
            var type = spectator ? Interp.LINEAR : segInterp(i);
            double alpha = segAlpha(i);
            // The signature holds type, alpha and the fixed flag. A fixed segment next to an
            // unfixed one of the same kind therefore starts its own interpolator, which is where
            // fromJson reads its type back.
            var sig = spectator ? "spectate" : type + ":" + alpha + ":" + (camera.get(i).fixed != null);
            if (!sig.equals(lastSig)) {
                interps.add(spectator
                    ? interpolator(Interp.LINEAR, 0.5, "spectate")
                    : interpolator(type, alpha, "camera:position", "camera:rotation"));
                lastSig = sig;
            }
            segments.add(interps.size() - 1);
        }
        camPath.add("segments", segments);
        camPath.add("interpolators", interps);
        timeline.add(camPath);

        return timeline;
    }

    public static CameraPath fromJson(JsonArray timeline) {
        var path = new CameraPath();
        for (var pathEl : timeline) {
            var p = pathEl.getAsJsonObject();
            var keys = p.getAsJsonArray("keyframes");
            // Segments and interpolators may be missing.
            var segments = p.has("segments") ? p.getAsJsonArray("segments") : new JsonArray();
            var interps = p.has("interpolators") ? p.getAsJsonArray("interpolators") : new JsonArray();

            for (int i = 0; i < keys.size(); i++) {
                var k = keys.get(i).getAsJsonObject();
                long video = k.get("time").getAsLong();
                var props = k.getAsJsonObject("properties");
                // A keyframe holding both a timestamp and a position adds to both lists.
                if (props.has("timestamp")) path.time.add(new TimeKey(video, props.get("timestamp").getAsInt()));
                if (props.has("camera:position")) {
                    var pos = props.getAsJsonArray("camera:position");
                    var rot = props.has("camera:rotation") ? props.getAsJsonArray("camera:rotation") : null;
                    // A missing rotation reads as 0, 0, 0.
                    var c = new CamKey(video, pos.get(0).getAsDouble(), pos.get(1).getAsDouble(), pos.get(2).getAsDouble(),
                        rot == null ? 0 : rot.get(0).getAsFloat(), rot == null ? 0 : rot.get(1).getAsFloat(), rot == null ? 0 : rot.get(2).getAsFloat());
                    if (props.has("spectate")) c.spectate = props.get("spectate").getAsInt();
                    // A key with its own interpolation takes it, and its alpha, from its
                    // segment's interpolator.
                    if (props.has("interpolationFixed") && i < segments.size() && !segments.get(i).isJsonNull()) {
                        // The segment index is the key's own index, matching how toJson numbers
                        // segments. An index with no interpolator throws, and read then keeps the
                        // raw entry.
                        var interp = interps.get(segments.get(i).getAsInt()).getAsJsonObject();
                        c.fixed = interpType(interp.get("type"));
                        c.fixedAlpha = interpAlpha(interp.get("type"));
                    }
                    path.camera.add(c);
                }
            }
            // The path's interpolation comes from the first segment that is neither fixed nor
            // spectating; time paths are skipped.
            if (keys.size() > 1 && !keys.get(0).getAsJsonObject().getAsJsonObject("properties").has("timestamp")) {
                // The first segment that is neither fixed nor spectating sets the path's type and
                // alpha. With none, the defaults stay.
                for (int i = 0; i + 1 < keys.size() && i < segments.size(); i++) {
                    var props = keys.get(i).getAsJsonObject().getAsJsonObject("properties");
                    if (props.has("interpolationFixed") || props.has("spectate") || segments.get(i).isJsonNull()) continue;
                    var interp = interps.get(segments.get(i).getAsInt()).getAsJsonObject();
                    path.interp = interpType(interp.get("type"));
                    path.alpha = interpAlpha(interp.get("type"));
                    break;
                }
            }
        }
        // Keyframes may come unordered.
        path.sort();
        return path;
    }

    private static Interp interpType(JsonElement type) {
        // Takes either the plain string form or the object form that carries an alpha.
        String name = type.isJsonObject() ? type.getAsJsonObject().get("type").getAsString() : type.getAsString();
        for (var i : Interp.values()) if (i.json.equals(name)) return i;
        // read catches this, so an unknown interpolator keeps the whole entry as unreadable.
        throw new IllegalArgumentException("Unknown interpolator " + name);
    }

    /** The Catmull-Rom alpha stored with the type; 0.5 when not present. */
    private static double interpAlpha(JsonElement type) {
        if (type.isJsonObject() && type.getAsJsonObject().has("alpha")) {
            return type.getAsJsonObject().get("alpha").getAsDouble();
        }
        return 0.5;
    }

    private static JsonObject keyframe(long video, JsonObject props) {
        var k = new JsonObject();
        k.addProperty("time", video);
        k.add("properties", props);
        return k;
    }

    private static JsonObject interpolator(Interp type, double alpha, String... props) {
        var o = new JsonObject();
        if (type == Interp.CATMULL_ROM) {
            // Catmull-Rom carries its alpha, nested under the type.
            var t = new JsonObject();
            t.addProperty("type", type.json);
            t.addProperty("alpha", alpha);
            o.add("type", t);
        } else {
            o.addProperty("type", type.json);
        }
        var list = new JsonArray();
        for (String p : props) list.add(p);
        o.add("properties", list);
        return o;
    }

    private static JsonArray array(double... values) {
        var a = new JsonArray();
        for (double v : values) a.add(v);
        return a;
    }
}
