// Stand-in for Minecraft's ChunkDeltaUpdateS2CPacket (class_2637), written for Hindsight's stand-in game.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;

/** Several block changes at once, each as its packed position and raw state id. */
public class class_2637 implements class_2596<class_2602> {
    public static final class_9145<class_2637> TYPE = class_9145.s2c("section_blocks_update");
    public static final class_9139<class_9129, class_2637> CODEC = class_9139.method_56437(
            (buf, p) -> {
                // Changes here may lie anywhere and go as full positions; Minecraft's packet
                // covers one chunk section and packs each state id with a local offset.
                buf.method_10804(p.changes.size());
                p.changes.forEach((pos, state) -> buf.method_52974(pos.method_10063()).method_10804(class_2248.method_9507(state)));
            },
            buf -> {
                Map<class_2338, class_2680> changes = new LinkedHashMap<>();
                for (int i = buf.method_10816(); i > 0; i--) changes.put(class_2338.method_10092(buf.readLong()), class_2248.method_9531(buf.method_10816()));
                return new class_2637(changes);
            });
    private final Map<class_2338, class_2680> changes;

    public class_2637(Map<class_2338, class_2680> changes) { this.changes = new LinkedHashMap<>(changes); }


    @Override public class_9145<class_2637> method_65080() { return TYPE; }
    @Override public String toString() { return "SectionBlocksUpdate " + changes.size() + " blocks"; }
}
