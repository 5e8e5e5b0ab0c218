// Stand-in for Minecraft's HorizontalFacingBlock (class_2383), written for Hindsight's stand-in game.
package net.minecraft;

public abstract class class_2383 extends class_2248 {
    public static final class_2753 field_11177 = class_2741.field_12481;

    protected class_2383(class_3620 color, boolean solid) { super(color, solid); }
}
