// Stand-in for Minecraft's WorldChunk (class_2818): the blocks of one 16x16 column, kept as the
// changes over the level's generated terrain.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_2818 extends class_2791 {
    private final class_1937 world;
    private final Map<Long, class_2680> blocks = new HashMap<>();
    private final Map<class_2338, class_2586> blockEntities = new HashMap<>();

    public class_2818(class_1937 world, class_1923 pos) {
        super(pos);
        this.world = world;
    }

    public class_1937 method_12200() { return world; }
    public Map<class_2338, class_2586> method_12214() { return blockEntities; }
    public boolean method_12223() { return false; }

    /** The blocks set over the generated terrain, by packed position. */
    public Map<Long, class_2680> changes() { return blocks; }

    @Override
    public class_2680 method_8320(class_2338 pos) {
        class_2680 s = blocks.get(pos.method_10063());
        return s != null ? s : world.generated(pos.method_10264());
    }

    /** Sets a block; the previous state, or null when the state was already this one. */
    @Override
    public class_2680 method_12010(class_2338 pos, class_2680 state, boolean moved) {
        int y = pos.method_10264();
        if (y < world.method_31607() || y >= world.method_31600()) return null;
        class_2680 old = method_8320(pos);
        if (old == state) return null;
        blocks.put(pos.method_10063(), state);
        if (!state.method_27852(old.method_26204())) blockEntities.remove(pos);
        class_2586 be = state.method_26204().blockEntity(pos, state);
        if (be != null && !blockEntities.containsKey(pos)) {
            be.method_31662(world);
            blockEntities.put(be.method_11016(), be);
        }
        return old;
    }
}
