// Stand-in for Minecraft's ServerTransferS2CPacket (class_9151), written for Hindsight's stand-in game.
package net.minecraft;

public record class_9151(String host, int port) implements class_2596<class_2547> {
    public static final class_9145<class_9151> TYPE = class_9145.s2c("transfer");
    public static final class_9139<class_9129, class_9151> CODEC = class_9139.method_56437(
            (buf, p) -> buf.method_10814(p.host).method_10804(p.port), buf -> new class_9151(buf.method_19772(), buf.method_10816()));

    @Override public class_9145<class_9151> method_65080() { return TYPE; }
}
