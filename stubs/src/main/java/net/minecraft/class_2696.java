// Stand-in for Minecraft's PlayerAbilitiesS2CPacket (class_2696), written for Hindsight's stand-in game.
package net.minecraft;

public class class_2696 implements class_2596<class_2602> {
    public static final class_9145<class_2696> TYPE = class_9145.s2c("player_abilities");
    public static final class_9139<class_9129, class_2696> CODEC = class_9139.method_56437(
            (buf, p) -> buf.method_52997(p.flags).method_52941(p.flySpeed).method_52941(p.walkSpeed),
            buf -> new class_2696(buf.readByte(), buf.readFloat(), buf.readFloat()));
    /** 1 invulnerable, 2 flying, 4 may fly, 8 creative. */
    private final int flags;
    private final float flySpeed, walkSpeed;

    /**
     * Minecraft builds this packet from a PlayerAbilities object and offers getters; this stub
     * takes packed flags and speeds directly.
     */
    public class_2696(int flags, float flySpeed, float walkSpeed) {
        this.flags = flags;
        this.flySpeed = flySpeed;
        this.walkSpeed = walkSpeed;
    }

    @Override public class_9145<class_2696> method_65080() { return TYPE; }
}
