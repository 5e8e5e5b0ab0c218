// Stand-in for Minecraft's CloseScreenS2CPacket (class_2645), written for Hindsight's stand-in game.
package net.minecraft;

public class class_2645 implements class_2596<class_2602> {
    public static final class_9145<class_2645> TYPE = class_9145.s2c("container_close");
    public static final class_9139<class_9129, class_2645> CODEC = class_9139.method_56437(
            (buf, p) -> buf.method_10804(p.syncId), buf -> new class_2645(buf.method_10816()));
    private final int syncId;

    public class_2645(int syncId) { this.syncId = syncId; }

    @Override public class_9145<class_2645> method_65080() { return TYPE; }
}
