// Stand-in for Minecraft's OpenWrittenBookS2CPacket (class_3895), written for Hindsight's stand-in game.
package net.minecraft;

public class class_3895 implements class_2596<class_2602> {
    public static final class_9145<class_3895> TYPE = class_9145.s2c("open_book");
    public static final class_9139<class_9129, class_3895> CODEC = class_9139.method_56437(
            (buf, p) -> buf.method_10804(p.hand.ordinal()), buf -> new class_3895(class_1268.values()[buf.method_10816()]));
    /**
     * No getter, unlike the game's packet, which exposes the hand.
     */
    private final class_1268 hand;

    public class_3895(class_1268 hand) { this.hand = hand; }

    @Override public class_9145<class_3895> method_65080() { return TYPE; }
}
