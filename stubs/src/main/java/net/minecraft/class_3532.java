// Stand-in for Minecraft's MathHelper (class_3532), written for Hindsight's stand-in game.
package net.minecraft;

public final class class_3532 {
    private class_3532() {}

    public static int method_15375(float v) { return (int) Math.floor(v); }
    public static double method_15350(double v, double min, double max) { return v < min ? min : Math.min(v, max); }

    public static float method_15393(float degrees) {
        float d = degrees % 360f;
        if (d >= 180f) d -= 360f;
        if (d < -180f) d += 360f;
        return d;
    }

    public static double method_15338(double degrees) {
        double d = degrees % 360;
        if (d >= 180) d -= 360;
        if (d < -180) d += 360;
        return d;
    }

}
