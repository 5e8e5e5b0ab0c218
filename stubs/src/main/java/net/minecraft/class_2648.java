// Stand-in for Minecraft's OpenHorseScreenS2CPacket (class_2648), written for Hindsight's stand-in game.
package net.minecraft;

public class class_2648 implements class_2596<class_2602> {
    public static final class_9145<class_2648> TYPE = class_9145.s2c("horse_screen_open");
    public static final class_9139<class_9129, class_2648> CODEC = class_9139.method_56437(
            (buf, p) -> buf.method_10804(p.syncId).method_10804(p.slotColumns).method_53002(p.horseId),
            buf -> new class_2648(buf.method_10816(), buf.method_10816(), buf.readInt()));
    private final int syncId, slotColumns, horseId;

    public class_2648(int syncId, int slotColumns, int horseId) {
        this.syncId = syncId;
        this.slotColumns = slotColumns;
        this.horseId = horseId;
    }

    @Override public class_9145<class_2648> method_65080() { return TYPE; }
}
