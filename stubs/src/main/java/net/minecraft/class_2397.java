// Stand-in for Minecraft's LeavesBlock (class_2397), written for Hindsight's stand-in game.
package net.minecraft;

import java.util.List;

public class class_2397 extends class_2248 {
    public static final class_2746 field_11200 = class_2741.field_12514;

    public class_2397(class_3620 color) {
        super(color, true);
        method_9590(method_9564().method_11657(field_11200, false));
    }

    /**
     * The game's leaves also have distance and waterlogged properties.
     */
    @Override protected List<class_2769<?>> properties() { return List.of(field_11200); }
}
