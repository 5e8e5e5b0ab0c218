// Stand-in for Minecraft's TickStepS2CPacket (class_8914), written for Hindsight's stand-in game.
package net.minecraft;

public record class_8914(int tickSteps) implements class_2596<class_2602> {
    public static final class_9145<class_8914> TYPE = class_9145.s2c("ticking_step");
    public static final class_9139<class_9129, class_8914> CODEC = class_9139.method_56437(
            (buf, p) -> buf.method_10804(p.tickSteps), buf -> new class_8914(buf.method_10816()));

    @Override public class_9145<class_8914> method_65080() { return TYPE; }
}
