// Stand-in for Minecraft's Util (class_156), written for Hindsight's stand-in game.
package net.minecraft;

public final class class_156 {
    private class_156() {}

    /** Milliseconds from a fixed but arbitrary point; never goes back. */
    public static long method_658() { return System.nanoTime() / 1_000_000L; }
}
