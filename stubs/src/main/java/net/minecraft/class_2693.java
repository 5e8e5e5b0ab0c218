// Stand-in for Minecraft's SignEditorOpenS2CPacket (class_2693), written for Hindsight's stand-in game.
package net.minecraft;

public class class_2693 implements class_2596<class_2602> {
    public static final class_9145<class_2693> TYPE = class_9145.s2c("open_sign_editor");
    public static final class_9139<class_9129, class_2693> CODEC = class_9139.method_56437(
            (buf, p) -> buf.method_52974(p.pos.method_10063()).method_52964(p.front),
            buf -> new class_2693(class_2338.method_10092(buf.readLong()), buf.readBoolean()));
    /**
     * Minecraft's packet exposes the position and the side through getters; this stub keeps both
     * private with none.
     */
    private final class_2338 pos;
    private final boolean front;

    public class_2693(class_2338 pos, boolean front) {
        this.pos = pos;
        this.front = front;
    }

    @Override public class_9145<class_2693> method_65080() { return TYPE; }
}
