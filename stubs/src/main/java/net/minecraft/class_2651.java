// Stand-in for Minecraft's ScreenHandlerPropertyUpdateS2CPacket (class_2651), written for Hindsight's stand-in game.
package net.minecraft;

public class class_2651 implements class_2596<class_2602> {
    public static final class_9145<class_2651> TYPE = class_9145.s2c("container_set_data");
    public static final class_9139<class_9129, class_2651> CODEC = class_9139.method_56437(
            (buf, p) -> buf.method_10804(p.syncId).method_52998(p.propertyId).method_52998(p.value),
            buf -> new class_2651(buf.method_10816(), buf.readShort(), buf.readShort()));
    private final int syncId, propertyId, value;

    public class_2651(int syncId, int propertyId, int value) {
        this.syncId = syncId;
        this.propertyId = propertyId;
        this.value = value;
    }

    @Override public class_9145<class_2651> method_65080() { return TYPE; }
}
