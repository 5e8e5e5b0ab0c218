// Stand-in for Minecraft's CookieRequestS2CPacket (class_9088), written for Hindsight's stand-in game.
package net.minecraft;

public record class_9088(class_2960 key) implements class_2596<class_2547> {
    public static final class_9145<class_9088> TYPE = class_9145.s2c("cookie_request");
    public static final class_9139<class_9129, class_9088> CODEC = class_9139.method_56437(
            (buf, p) -> buf.method_10814(p.key.toString()), buf -> new class_9088(class_2960.method_60654(buf.method_19772())));

    @Override public class_9145<class_9088> method_65080() { return TYPE; }
}
