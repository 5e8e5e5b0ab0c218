// Stand-in for Minecraft's CraftFailedResponseS2CPacket (class_2695), written for Hindsight's stand-in game.
package net.minecraft;

public class class_2695 implements class_2596<class_2602> {
    public static final class_9145<class_2695> TYPE = class_9145.s2c("place_ghost_recipe");
    public static final class_9139<class_9129, class_2695> CODEC = class_9139.method_56437(
            (buf, p) -> buf.method_52997(p.syncId).method_10814(p.recipe.toString()),
            buf -> new class_2695(buf.readByte(), class_2960.method_60654(buf.method_19772())));
    private final int syncId;
    private final class_2960 recipe;

    public class_2695(int syncId, class_2960 recipe) {
        this.syncId = syncId;
        this.recipe = recipe;
    }

    @Override public class_9145<class_2695> method_65080() { return TYPE; }
}
