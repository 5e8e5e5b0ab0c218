// Stand-in for Minecraft's UpdateTickRateS2CPacket (class_8913), written for Hindsight's stand-in game.
package net.minecraft;

public record class_8913(float tickRate, boolean frozen) implements class_2596<class_2602> {
    public static final class_9145<class_8913> TYPE = class_9145.s2c("ticking_state");
    public static final class_9139<class_9129, class_8913> CODEC = class_9139.method_56437(
            (buf, p) -> buf.method_52941(p.tickRate).method_52964(p.frozen), buf -> new class_8913(buf.readFloat(), buf.readBoolean()));

    @Override public class_9145<class_8913> method_65080() { return TYPE; }
}
