// Stand-in for Minecraft's ChunkStatus (class_2806), written for Hindsight's stand-in game.
// The stand-in's chunks are generated whole, so there is only the full status.
package net.minecraft;

public class class_2806 {
    public static final class_2806 field_12803 = new class_2806("full");
    private final String id;

    private class_2806(String id) { this.id = id; }

    @Override public String toString() { return id; }
}
