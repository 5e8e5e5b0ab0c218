// Stand-in for Minecraft's ClientChunkManager (class_631): the chunks the client was sent.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_631 extends class_2802 {
    private final class_638 world;
    final Map<Long, class_2818> chunks = new HashMap<>();

    class_631(class_638 world) { this.world = world; }

    @Override
    public class_2818 method_21730(int x, int z) { return chunks.get(class_1923.method_8331(x, z)); }

    /** The chunk, made empty when it wasn't sent and create is set. */
    public class_2818 method_2857(int x, int z, class_2806 status, boolean create) {
        class_2818 c = chunks.get(class_1923.method_8331(x, z));
        // Missing chunks are created and stored here, whereas Minecraft returns one shared empty
        // chunk without storing it.
        if (c == null && create) {
            c = new class_2818(world, new class_1923(x, z));
            chunks.put(class_1923.method_8331(x, z), c);
        }
        return c;
    }
}
