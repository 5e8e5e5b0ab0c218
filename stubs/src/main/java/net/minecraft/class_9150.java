// Stand-in for Minecraft's StoreCookieS2CPacket (class_9150), written for Hindsight's stand-in game.
package net.minecraft;

public record class_9150(class_2960 key, byte[] payload) implements class_2596<class_2547> {
    public static final class_9145<class_9150> TYPE = class_9145.s2c("store_cookie");
    /**
     * Writing has no 5120-byte limit here, unlike Minecraft's codec.
     */
    public static final class_9139<class_9129, class_9150> CODEC = class_9139.method_56437(
            (buf, p) -> buf.method_10814(p.key.toString()).method_10813(p.payload),
            buf -> new class_9150(class_2960.method_60654(buf.method_19772()), buf.method_10803(5120)));

    @Override public class_9145<class_9150> method_65080() { return TYPE; }
}
