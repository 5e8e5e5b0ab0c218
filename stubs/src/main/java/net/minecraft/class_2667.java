// Stand-in for Minecraft's PistonExtensionBlock (class_2667), written for Hindsight's stand-in game.
package net.minecraft;

import java.util.List;

public class class_2667 extends class_2248 {
    /**
     * This stub has only a facing property; Minecraft's moving piston block also has a piston
     * type.
     */
    public static final class_2753 field_12196 = class_2741.field_12525;

    public class_2667() {
        super(class_3620.field_16016, false);
    }

    @Override protected List<class_2769<?>> properties() { return List.of(field_12196); }
}
