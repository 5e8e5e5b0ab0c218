// Stand-in for Minecraft's Chunk (class_2791), written for Hindsight's stand-in game.
package net.minecraft;

public abstract class class_2791 implements class_1922 {
    protected final class_1923 pos;

    protected class_2791(class_1923 pos) { this.pos = pos; }

    public class_1923 method_12004() { return pos; }

    public abstract class_2680 method_12010(class_2338 pos, class_2680 state, boolean moved);
}
