package com.ralnobex.hindsight.core;

/**
 * Where an entity stood at one game time.
 *
 * Coordinates are stored in 1/32 block. The angles are stored in a byte, in 256ths of a full turn.
 */
public record Pose(long gameTime, int actor, int x32, int y32, int z32, byte yaw, byte pitch) {

    public static Pose of(
            long gameTime, int actor, double x, double y, double z, float yaw, float pitch) {
        // Rounds to the nearest 1/32 block. For example, 10.51 becomes 336, read back as 10.5.
        return new Pose(
                gameTime,
                actor,
                (int) Math.round(x * 32),
                (int) Math.round(y * 32),
                (int) Math.round(z * 32),
                angle(yaw),
                angle(pitch));
    }

    public double x() {
        return x32 / 32.0;
    }

    public double y() {
        return y32 / 32.0;
    }

    public double z() {
        return z32 / 32.0;
    }

    public float yawDegrees() {
        return yaw * 360f / 256f;
    }

    public float pitchDegrees() {
        return pitch * 360f / 256f;
    }

    public int blockX() {
        // floorDiv rounds down, so x32 = -16 (half a block below zero) lands in block -1, not 0.
        return Math.floorDiv(x32, 32);
    }

    public int blockY() {
        return Math.floorDiv(y32, 32);
    }

    public int blockZ() {
        return Math.floorDiv(z32, 32);
    }

    public Pose withActor(int actor) {
        return new Pose(gameTime, actor, x32, y32, z32, yaw, pitch);
    }

    private static byte angle(float degrees) {
        // The byte cast wraps: 180 degrees becomes 128, stored as -128 and read back as -180.
        return (byte) Math.round(degrees * 256f / 360f);
    }
}
