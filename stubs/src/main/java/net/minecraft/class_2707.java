// Stand-in for Minecraft's LookAtS2CPacket (class_2707), written for Hindsight's stand-in game.
package net.minecraft;

public class class_2707 implements class_2596<class_2602> {
    public static final class_9145<class_2707> TYPE = class_9145.s2c("player_look_at");
    public static final class_9139<class_9129, class_2707> CODEC = class_9139.method_56437(
            (buf, p) -> buf.method_52940(p.x).method_52940(p.y).method_52940(p.z),
            buf -> new class_2707(buf.readDouble(), buf.readDouble(), buf.readDouble()));
    private final double x, y, z;

    /**
     * Unlike Minecraft, no anchor or target entity: only the point is sent.
     */
    public class_2707(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override public class_9145<class_2707> method_65080() { return TYPE; }
}
