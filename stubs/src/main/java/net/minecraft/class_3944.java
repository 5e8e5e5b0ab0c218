// Stand-in for Minecraft's OpenScreenS2CPacket (class_3944), written for Hindsight's stand-in game.
package net.minecraft;

public class class_3944 implements class_2596<class_2602> {
    public static final class_9145<class_3944> TYPE = class_9145.s2c("open_screen");
    /**
     * Screen goes as an id string; the game's packet sends its registry number.
     */
    public static final class_9139<class_9129, class_3944> CODEC = class_9139.method_56437(
            (buf, p) -> buf.method_10804(p.syncId).method_10814(p.screen.toString()).writeText(p.title),
            buf -> new class_3944(buf.method_10816(), class_2960.method_60654(buf.method_19772()), buf.readText()));
    private final int syncId;
    private final class_2960 screen;
    private final class_2561 title;

    public class_3944(int syncId, class_2960 screen, class_2561 title) {
        this.syncId = syncId;
        this.screen = screen;
        this.title = title;
    }

    @Override public class_9145<class_3944> method_65080() { return TYPE; }
}
