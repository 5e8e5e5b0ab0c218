// Stand-in for Minecraft's MatrixStack (class_4587), written for Hindsight's stand-in game.
// Nothing is rendered, so the stack holds no matrices.
package net.minecraft;

public final class class_4587 {
    public class_4587() {}
}
