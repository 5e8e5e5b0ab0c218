// Stand-in for Minecraft's SelectAdvancementTabS2CPacket (class_2729), written for Hindsight's stand-in game.
package net.minecraft;

public class class_2729 implements class_2596<class_2602> {
    public static final class_9145<class_2729> TYPE = class_9145.s2c("select_advancements_tab");
    public static final class_9139<class_9129, class_2729> CODEC = class_9139.method_56437(
            (buf, p) -> {
                buf.method_52964(p.tab != null);
                if (p.tab != null) buf.method_10814(p.tab.toString());
            },
            buf -> new class_2729(buf.readBoolean() ? class_2960.method_60654(buf.method_19772()) : null));
    /** The tab to show, or null for none. */
    private final class_2960 tab;

    public class_2729(class_2960 tab) { this.tab = tab; }

    @Override public class_9145<class_2729> method_65080() { return TYPE; }
}
