// Stand-in for Minecraft's InventoryS2CPacket (class_2649), written for Hindsight's stand-in game.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_2649 implements class_2596<class_2602> {
    public static final class_9145<class_2649> TYPE = class_9145.s2c("container_set_content");
    public static final class_9139<class_9129, class_2649> CODEC = class_9139.method_56437(
            (buf, p) -> {
                buf.method_10804(p.syncId).method_10804(p.revision).method_10804(p.contents.size());
                for (class_1799 s : p.contents) writeStack(buf, s);
                writeStack(buf, p.cursor);
            },
            buf -> {
                int syncId = buf.method_10816(), revision = buf.method_10816();
                List<class_1799> contents = new ArrayList<>();
                for (int i = buf.method_10816(); i > 0; i--) contents.add(readStack(buf));
                return new class_2649(syncId, revision, contents, readStack(buf));
            });
    private final int syncId, revision;
    private final List<class_1799> contents;
    private final class_1799 cursor;

    public class_2649(int syncId, int revision, List<class_1799> contents, class_1799 cursor) {
        this.syncId = syncId;
        this.revision = revision;
        this.contents = List.copyOf(contents);
        this.cursor = cursor;
    }

    /** A stack as its item id and count; an empty stack as count 0. */
    static void writeStack(class_2540 buf, class_1799 s) {
        // Stacks go as count and item id only; Minecraft encodes each stack with its item registry
        // id and data components, which this stub drops.
        if (s.method_7960()) buf.method_10804(0);
        else buf.method_10804(s.method_7947()).method_10814(s.method_7909().toString());
    }

    static class_1799 readStack(class_2540 buf) {
        int count = buf.method_10816();
        return count <= 0 ? class_1799.field_8037 : new class_1799(class_1792.named(buf.method_19772()), count);
    }

    @Override public class_9145<class_2649> method_65080() { return TYPE; }
}
