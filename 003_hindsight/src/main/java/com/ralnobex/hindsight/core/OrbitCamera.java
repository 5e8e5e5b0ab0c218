package com.ralnobex.hindsight.core;

/**
 * Where a camera should stand to orbit a point, computed from plain numbers.
 */
public final class OrbitCamera {

    /** A place to stand and a direction to look. */
    public record Pose(double x, double y, double z, float yaw, float pitch) {}

    private OrbitCamera() {}

    /**
     * Stand {@code distance} blocks off the centre, {@code height} above it, and circle at
     * {@code degreesPerSecond} for {@code seconds}, starting at {@code startDegrees}.
     *
     * The orbit is in the {@code XZ} plane: {@code sin} and {@code cos} must land on opposite axes
     * or each successive frame moves the camera away from the centre rather than around it.
     */
    public static Pose at(
            double cx,
            double cy,
            double cz,
            double distance,
            double height,
            double degreesPerSecond,
            double seconds,
            double startDegrees) {
        // Degrees accumulate before conversion. For example, starting at 90 and turning 30 per
        // second for 2 seconds gives 150.
        double angle = Math.toRadians(startDegrees + degreesPerSecond * seconds);
        double x = cx + Math.sin(angle) * distance;
        // At angle 0 the camera stands distance blocks along negative Z from the centre.
        double z = cz - Math.cos(angle) * distance;
        double y = cy + height;
        return lookAt(x, y, z, cx, cy, cz);
    }

    /**
     * The yaw and pitch that point at {@code (tx, ty, tz)} from {@code (x, y, z)}. Negative pitch
     * looks up.
     */
    public static Pose lookAt(double x, double y, double z, double tx, double ty, double tz) {
        double dx = tx - x;
        double dy = ty - y;
        double dz = tz - z;
        double flat = Math.sqrt(dx * dx + dz * dz);
        // A target straight along +Z gives yaw 0, and one along +X gives -90.
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        // Negated so that a target above (dy > 0) gives a negative, upward pitch.
        float pitch = (float) -Math.toDegrees(Math.atan2(dy, flat));
        return new Pose(x, y, z, yaw, pitch);
    }

    /**
     * How far out and how far up to stand for a box of the given size, as {@code {distance, height}}.
     */
    public static double[] framing(int sizeX, int sizeY, int sizeZ) {
        // Stand off the diagonal rather than the longer side, so the corners stay in frame.
        double radius = Math.sqrt(sizeX * sizeX + sizeZ * sizeZ) / 2.0;
        // The floors of 7 and 3 keep small boxes from crowding the view. A 10x10x10 box gives
        // radius 7.07, distance 10.78 and height 6.47.
        double distance = Math.max(7.0, radius * 1.1 + sizeY * 0.3);
        double height = Math.max(3.0, sizeY * 0.4 + radius * 0.35);
        return new double[] {distance, height};
    }
}
