// Stand-in for Minecraft's SetTradeOffersS2CPacket (class_3943), written for Hindsight's stand-in game.
package net.minecraft;

public class class_3943 implements class_2596<class_2602> {
    public static final class_9145<class_3943> TYPE = class_9145.s2c("merchant_offers");
    /**
     * Minecraft's packet also carries the offers; this one writes three ints only.
     */
    public static final class_9139<class_9129, class_3943> CODEC = class_9139.method_56437(
            (buf, p) -> buf.method_10804(p.syncId).method_10804(p.level).method_10804(p.experience),
            buf -> new class_3943(buf.method_10816(), buf.method_10816(), buf.method_10816()));
    private final int syncId, level, experience;

    public class_3943(int syncId, int level, int experience) {
        this.syncId = syncId;
        this.level = level;
        this.experience = experience;
    }

    @Override public class_9145<class_3943> method_65080() { return TYPE; }
}
