// Stand-in for Minecraft's GameMessageS2CPacket (class_7439): a system chat line.
package net.minecraft;

public record class_7439(class_2561 comp_763, boolean comp_906) implements class_2596<class_2602> {
    public static final class_9145<class_7439> TYPE = class_9145.s2c("system_chat");
    public static final class_9139<class_9129, class_7439> CODEC = class_9139.method_56437(
            (buf, p) -> buf.writeText(p.comp_763).method_52964(p.comp_906), buf -> new class_7439(buf.readText(), buf.readBoolean()));

    @Override public class_9145<class_7439> method_65080() { return TYPE; }
}
