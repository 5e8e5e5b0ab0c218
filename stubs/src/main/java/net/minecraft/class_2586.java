// Stand-in for Minecraft's BlockEntity (class_2586), written for Hindsight's stand-in game.
package net.minecraft;

public abstract class class_2586 {
    protected final class_2338 field_11867;
    protected class_1937 field_11863;

    /**
     * Takes only a position, unlike Minecraft's BlockEntity, which also takes a block entity type
     * and a block state.
     */
    protected class_2586(class_2338 pos) { this.field_11867 = pos.method_10062(); }

    public class_2338 method_11016() { return field_11867; }
    public void method_31662(class_1937 world) { field_11863 = world; }

    /** One server tick of a block entity that acts by itself; nothing by default. */
    public void tick() {}

    /** The packet that shows this block entity to a client; none by default. */
    public class_2596<class_2602> method_38235() { return null; }
}
