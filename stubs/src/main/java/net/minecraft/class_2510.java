// Stand-in for Minecraft's StairsBlock (class_2510), written for Hindsight's stand-in game.
package net.minecraft;

import java.util.List;

public class class_2510 extends class_2248 {
    public static final class_2753 field_11571 = class_2741.field_12481;

    public class_2510(class_3620 color) {
        super(color, true);
        method_9590(method_9564().method_11657(field_11571, class_2350.field_11043));
    }

    /**
     * The game's stairs also have half, shape and waterlogged properties.
     */
    @Override protected List<class_2769<?>> properties() { return List.of(field_11571); }
}
