// Stand-in for Minecraft's ExplosionS2CPacket (class_2664), written for Hindsight's stand-in game.
package net.minecraft;

public record class_2664(double x, double y, double z, float power) implements class_2596<class_2602> {
    public static final class_9145<class_2664> TYPE = class_9145.s2c("explode");
    public static final class_9139<class_9129, class_2664> CODEC = class_9139.method_56437(
            (buf, p) -> buf.method_52940(p.x).method_52940(p.y).method_52940(p.z).method_52941(p.power),
            buf -> new class_2664(buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readFloat()));

    @Override public class_9145<class_2664> method_65080() { return TYPE; }
}
