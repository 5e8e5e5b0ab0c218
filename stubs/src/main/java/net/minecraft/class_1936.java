// Stand-in for Minecraft's WorldAccess (class_1936), written for Hindsight's stand-in game.
package net.minecraft;

public interface class_1936 extends class_1922 {
    boolean method_8652(class_2338 pos, class_2680 state, int flags);

    default boolean method_8608() { return false; }
}
