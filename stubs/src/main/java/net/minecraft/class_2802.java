// Stand-in for Minecraft's ChunkManager (class_2802), written for Hindsight's stand-in game.
package net.minecraft;

public abstract class class_2802 {
    /** The chunk when it is loaded, else null. */
    public abstract class_2818 method_21730(int x, int z);

    public boolean method_12123(int x, int z) { return method_21730(x, z) != null; }
}
