// Stand-in for Minecraft's EntityPositionS2CPacket (class_2777), written for Hindsight's stand-in game.
package net.minecraft;

public class class_2777 implements class_2596<class_2602> {
    public static final class_9145<class_2777> TYPE = class_9145.s2c("teleport_entity");
    public static final class_9139<class_9129, class_2777> CODEC = class_9139.method_56437(
            (buf, p) -> buf.method_10804(p.id).method_52940(p.x).method_52940(p.y).method_52940(p.z)
                    .method_52997(p.yaw).method_52997(p.pitch).method_52964(p.onGround),
            buf -> new class_2777(buf.method_10816(), buf.readDouble(), buf.readDouble(), buf.readDouble(),
                    buf.readByte(), buf.readByte(), buf.readBoolean()));
    private final int id;
    private final double x, y, z;
    private final byte yaw, pitch;
    private final boolean onGround;

    public class_2777(class_1297 e) {
        this(e.method_5628(), e.method_23317(), e.method_23318(), e.method_23321(),
                (byte) Math.floor(e.method_36454() * 256f / 360f), (byte) Math.floor(e.method_36455() * 256f / 360f), e.method_24828());
    }

    private class_2777(int id, double x, double y, double z, byte yaw, byte pitch, boolean onGround) {
        this.id = id;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
        this.onGround = onGround;
    }

    public int method_11916() { return id; }
    public double method_11917() { return x; }
    public double method_11919() { return y; }
    public double method_11918() { return z; }
    public byte method_11920() { return yaw; }
    public byte method_11921() { return pitch; }
    public boolean method_11923() { return onGround; }

    @Override public class_9145<class_2777> method_65080() { return TYPE; }
    @Override public String toString() { return "TeleportEntity " + id + " " + x + " " + y + " " + z; }
}
