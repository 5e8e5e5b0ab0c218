// Stand-in for Minecraft's ChunkRenderDistanceCenterS2CPacket (class_4282), written for Hindsight's stand-in game.
package net.minecraft;

public class class_4282 implements class_2596<class_2602> {
    public static final class_9145<class_4282> TYPE = class_9145.s2c("set_chunk_cache_center");
    public static final class_9139<class_9129, class_4282> CODEC = class_9139.method_56437(
            (buf, p) -> buf.method_10804(p.x).method_10804(p.z), buf -> new class_4282(buf.method_10816(), buf.method_10816()));
    private final int x, z;

    public class_4282(int x, int z) {
        this.x = x;
        this.z = z;
    }

    public int method_20322() { return x; }
    public int method_20323() { return z; }

    @Override public class_9145<class_4282> method_65080() { return TYPE; }
    @Override public String toString() { return "SetChunkCacheCenter " + x + " " + z; }
}
