// Stand-in for Minecraft's SetCameraEntityS2CPacket (class_2734), written for Hindsight's stand-in game.
package net.minecraft;

public class class_2734 implements class_2596<class_2602> {
    public static final class_9145<class_2734> TYPE = class_9145.s2c("set_camera");
    public static final class_9139<class_9129, class_2734> CODEC = class_9139.method_56437(
            (buf, p) -> buf.method_10804(p.entityId), buf -> new class_2734(buf.method_10816()));
    private final int entityId;

    /**
     * Minecraft builds this from an Entity; this stub takes the id.
     */
    public class_2734(int entityId) { this.entityId = entityId; }

    @Override public class_9145<class_2734> method_65080() { return TYPE; }
}
