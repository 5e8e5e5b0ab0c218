// Stand-in for Minecraft's ChunkSectionPos (class_4076), written for Hindsight's stand-in game.
package net.minecraft;

public final class class_4076 {
    private class_4076() {}

    public static int method_18675(int block) { return block >> 4; }
}
