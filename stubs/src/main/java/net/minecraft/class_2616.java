// Stand-in for Minecraft's EntityAnimationS2CPacket (class_2616), written for Hindsight's stand-in game.
package net.minecraft;

public class class_2616 implements class_2596<class_2602> {
    public static final class_9145<class_2616> TYPE = class_9145.s2c("animate");
    public static final class_9139<class_9129, class_2616> CODEC = class_9139.method_56437(
            (buf, p) -> buf.method_10804(p.id).method_52997(p.action),
            buf -> new class_2616(buf.method_10816(), buf.readUnsignedByte()));
    /**
     * There are no getters for id or action, unlike Minecraft's packet, which exposes both.
     */
    private final int id, action;

    public class_2616(class_1297 e, int action) { this(e.method_5628(), action); }

    private class_2616(int id, int action) {
        this.id = id;
        this.action = action;
    }


    @Override public class_9145<class_2616> method_65080() { return TYPE; }
}
