// Stand-in for Minecraft's ParticleTypes (class_2398), written for Hindsight's stand-in game.
package net.minecraft;

public final class class_2398 {
    public static final class_2396<class_2388> field_11217 = new class_2396<>(class_2960.method_60655("minecraft", "block"));

    private class_2398() {}
}
