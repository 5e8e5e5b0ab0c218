// Stand-in for Minecraft's BlockUpdateS2CPacket (class_2626), written for Hindsight's stand-in game.
package net.minecraft;

public class class_2626 implements class_2596<class_2602> {
    public static final class_9145<class_2626> TYPE = class_9145.s2c("block_update");
    public static final class_9139<class_9129, class_2626> CODEC = class_9139.method_56437(
            (buf, p) -> buf.method_52974(p.pos.method_10063()).method_10804(class_2248.method_9507(p.state)),
            buf -> new class_2626(class_2338.method_10092(buf.readLong()), class_2248.method_9531(buf.method_10816())));
    private final class_2338 pos;
    private final class_2680 state;

    public class_2626(class_2338 pos, class_2680 state) {
        this.pos = pos.method_10062();
        this.state = state;
    }

    public class_2338 method_11309() { return pos; }
    public class_2680 method_11308() { return state; }

    @Override public class_9145<class_2626> method_65080() { return TYPE; }
    @Override public String toString() { return "BlockUpdate " + pos + " " + state; }
}
