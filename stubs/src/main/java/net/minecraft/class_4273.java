// Stand-in for Minecraft's ChunkLoadDistanceS2CPacket (class_4273), written for Hindsight's stand-in game.
package net.minecraft;

public class class_4273 implements class_2596<class_2602> {
    public static final class_9145<class_4273> TYPE = class_9145.s2c("set_chunk_cache_radius");
    public static final class_9139<class_9129, class_4273> CODEC = class_9139.method_56437(
            (buf, p) -> buf.method_10804(p.distance), buf -> new class_4273(buf.method_10816()));
    private final int distance;

    public class_4273(int distance) { this.distance = distance; }

    public int distance() { return distance; }

    @Override public class_9145<class_4273> method_65080() { return TYPE; }
}
