// Stand-in for Minecraft's ChunkDataS2CPacket (class_2672), written for Hindsight's stand-in game.
package net.minecraft;

import java.util.BitSet;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A whole chunk: its position and the blocks set over the generated terrain (packed position to
 * raw state id on the wire), from which the client rebuilds the chunk. No light is sent.
 */
public class class_2672 implements class_2596<class_2602> {
    public static final class_9145<class_2672> TYPE = class_9145.s2c("level_chunk_with_light");
    public static final class_9139<class_9129, class_2672> CODEC = class_9139.method_56437(
            (buf, p) -> {
                buf.method_53002(p.x).method_53002(p.z).method_10804(p.changes.size());
                p.changes.forEach((pos, state) -> buf.method_52974(pos).method_10804(class_2248.method_9507(state)));
            },
            buf -> {
                int x = buf.readInt(), z = buf.readInt();
                Map<Long, class_2680> changes = new LinkedHashMap<>();
                for (int i = buf.method_10816(); i > 0; i--) changes.put(buf.readLong(), class_2248.method_9531(buf.method_10816()));
                return new class_2672(x, z, changes);
            });
    private final int x, z;
    private final Map<Long, class_2680> changes;

    /**
     * The light provider and both bit sets are ignored here; Minecraft's packet sends the chunk's
     * sections, heightmaps, block entities and light data, while this one sends only blocks
     * changed from the generated terrain.
     */
    public class_2672(class_2818 chunk, class_3568 light, BitSet skyBits, BitSet blockBits) {
        this(chunk.method_12004().field_9181, chunk.method_12004().field_9180, chunk.changes());
    }

    private class_2672(int x, int z, Map<Long, class_2680> changes) {
        this.x = x;
        this.z = z;
        this.changes = Collections.unmodifiableMap(new LinkedHashMap<>(changes));
    }

    public int method_11523() { return x; }
    public int method_11524() { return z; }

    /** The chunk's blocks that differ from the generated terrain, by packed position. */
    public Map<Long, class_2680> changes() { return changes; }

    @Override public class_9145<class_2672> method_65080() { return TYPE; }
    @Override public String toString() { return "LevelChunk " + x + " " + z + " (" + changes.size() + " changed blocks)"; }
}
