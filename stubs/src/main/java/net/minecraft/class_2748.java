// Stand-in for Minecraft's ExperienceBarUpdateS2CPacket (class_2748), written for Hindsight's stand-in game.
package net.minecraft;

public class class_2748 implements class_2596<class_2602> {
    public static final class_9145<class_2748> TYPE = class_9145.s2c("set_experience");
    public static final class_9139<class_9129, class_2748> CODEC = class_9139.method_56437(
            (buf, p) -> buf.method_52941(p.progress).method_10804(p.level).method_10804(p.total),
            buf -> new class_2748(buf.readFloat(), buf.method_10816(), buf.method_10816()));
    /**
     * No getters here, unlike the game's packet, which exposes progress, level and total.
     */
    private final float progress;
    private final int level, total;

    public class_2748(float progress, int level, int total) {
        this.progress = progress;
        this.level = level;
        this.total = total;
    }

    @Override public class_9145<class_2748> method_65080() { return TYPE; }
}
