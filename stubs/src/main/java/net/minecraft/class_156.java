// Stand-in for Minecraft's Util (class_156), written for Hindsight's stand-in game.
package net.minecraft;

public final class class_156 {
    private class_156() {}

    /** The launcher's clock when it runs without real time: moved on only by its ticks; -1 for the real clock. */
    private static volatile long stepped = -1;

    /** Milliseconds from a fixed but arbitrary point; never goes back. */
    public static long method_658() { return stepped >= 0 ? stepped : System.nanoTime() / 1_000_000L; }

    /** From now on the clock stands still but for {@link #step}. */
    public static void stepped() { if (stepped < 0) stepped = method_658(); }

    public static void step(long millis) { stepped += millis; }
}
