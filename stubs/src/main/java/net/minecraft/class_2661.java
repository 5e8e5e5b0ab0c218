// Stand-in for Minecraft's DisconnectS2CPacket (class_2661), written for Hindsight's stand-in game.
package net.minecraft;

public record class_2661(class_2561 reason) implements class_2596<class_2547> {
    public static final class_9145<class_2661> TYPE = class_9145.s2c("disconnect");
    public static final class_9139<class_9129, class_2661> CODEC = class_9139.method_56437(
            (buf, p) -> buf.writeText(p.reason), buf -> new class_2661(buf.readText()));

    @Override public class_9145<class_2661> method_65080() { return TYPE; }
}
