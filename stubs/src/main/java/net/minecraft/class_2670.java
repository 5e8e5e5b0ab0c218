// Stand-in for Minecraft's KeepAliveS2CPacket (class_2670), written for Hindsight's stand-in game.
package net.minecraft;

public class class_2670 implements class_2596<class_2547> {
    public static final class_9145<class_2670> TYPE = class_9145.s2c("keep_alive");
    public static final class_9139<class_9129, class_2670> CODEC = class_9139.method_56437(
            (buf, p) -> buf.method_52974(p.id), buf -> new class_2670(buf.readLong()));
    private final long id;

    public class_2670(long id) { this.id = id; }

    public long id() { return id; }

    @Override public class_9145<class_2670> method_65080() { return TYPE; }
}
