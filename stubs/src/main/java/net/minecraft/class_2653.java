// Stand-in for Minecraft's ScreenHandlerSlotUpdateS2CPacket (class_2653), written for Hindsight's stand-in game.
package net.minecraft;

public class class_2653 implements class_2596<class_2602> {
    public static final class_9145<class_2653> TYPE = class_9145.s2c("container_set_slot");
    public static final class_9139<class_9129, class_2653> CODEC = class_9139.method_56437(
            (buf, p) -> {
                buf.method_10804(p.syncId).method_10804(p.revision).method_52998(p.slot);
                // The count-and-id stack form from class_2649 is used, so item components are lost
                // here too.
                class_2649.writeStack(buf, p.stack);
            },
            buf -> new class_2653(buf.method_10816(), buf.method_10816(), buf.readShort(), class_2649.readStack(buf)));
    private final int syncId, revision, slot;
    private final class_1799 stack;

    public class_2653(int syncId, int revision, int slot, class_1799 stack) {
        this.syncId = syncId;
        this.revision = revision;
        this.slot = slot;
        this.stack = stack;
    }

    @Override public class_9145<class_2653> method_65080() { return TYPE; }
}
