// Stand-in for Minecraft's WorldBorderInitializeS2CPacket (class_5889), written for Hindsight's stand-in game.
package net.minecraft;

public class class_5889 implements class_2596<class_2602> {
    public static final class_9145<class_5889> TYPE = class_9145.s2c("initialize_border");
    /**
     * Only center and size are sent; Minecraft's packet also carries the size lerp, bounds and
     * warning settings.
     */
    public static final class_9139<class_9129, class_5889> CODEC = class_9139.method_56437(
            (buf, p) -> buf.method_52940(p.centerX).method_52940(p.centerZ).method_52940(p.size),
            buf -> new class_5889(buf.readDouble(), buf.readDouble(), buf.readDouble()));
    private final double centerX, centerZ, size;

    public class_5889(class_2784 border) { this(border.method_11964(), border.method_11980(), border.method_11965()); }

    private class_5889(double centerX, double centerZ, double size) {
        this.centerX = centerX;
        this.centerZ = centerZ;
        this.size = size;
    }

    public double centerX() { return centerX; }
    public double centerZ() { return centerZ; }
    public double size() { return size; }

    @Override public class_9145<class_5889> method_65080() { return TYPE; }
}
