// Stand-in for Minecraft's UpdateSelectedSlotS2CPacket (class_2735), written for Hindsight's stand-in game.
package net.minecraft;

public class class_2735 implements class_2596<class_2602> {
    public static final class_9145<class_2735> TYPE = class_9145.s2c("set_carried_item");
    public static final class_9139<class_9129, class_2735> CODEC = class_9139.method_56437(
            (buf, p) -> buf.method_52997(p.slot), buf -> new class_2735(buf.readByte()));
    private final int slot;

    public class_2735(int slot) { this.slot = slot; }

    @Override public class_9145<class_2735> method_65080() { return TYPE; }
}
