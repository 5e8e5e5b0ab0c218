// Stand-in for Minecraft's PistonBlock (class_2665), written for Hindsight's stand-in game.
package net.minecraft;

import java.util.List;

public class class_2665 extends class_2318 {
    public static final class_2746 field_12191 = class_2741.field_12552;
    private final boolean sticky;

    public class_2665(boolean sticky) {
        super(class_3620.field_16023, true);
        this.sticky = sticky;
        method_9590(method_9564().method_11657(field_10927, class_2350.field_11043).method_11657(field_12191, false));
    }

    @Override protected List<class_2769<?>> properties() { return List.of(field_10927, field_12191); }

    public boolean sticky() { return sticky; }
}
