// Stand-in for Minecraft's EntitySetHeadYawS2CPacket (class_2726), written for Hindsight's stand-in game.
package net.minecraft;

public class class_2726 implements class_2596<class_2602> {
    public static final class_9145<class_2726> TYPE = class_9145.s2c("rotate_head");
    public static final class_9139<class_9129, class_2726> CODEC = class_9139.method_56437(
            (buf, p) -> buf.method_10804(p.id).method_52997(p.headYaw),
            buf -> new class_2726(buf.method_10816(), buf.readByte()));
    private final int id;
    private final byte headYaw;

    public class_2726(class_1297 e, byte headYaw) { this(e.method_5628(), headYaw); }

    private class_2726(int id, byte headYaw) {
        this.id = id;
        this.headYaw = headYaw;
    }

    public int id() { return id; }
    public byte method_11787() { return headYaw; }

    @Override public class_9145<class_2726> method_65080() { return TYPE; }
}
