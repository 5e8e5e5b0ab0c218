// Stand-in for Minecraft's AbstractDecorationEntity (class_1530), written for Hindsight's stand-in game.
package net.minecraft;

public abstract class class_1530 extends class_1297 {
    /** The side of its block the decoration hangs on. */
    protected class_2350 facing = class_2350.field_11035;

    protected class_1530(class_1299<?> type, class_1937 world) { super(type, world); }


    @Override public class_2350 method_5735() { return facing; }
}
