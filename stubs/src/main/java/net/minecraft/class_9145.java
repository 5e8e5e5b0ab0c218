// Stand-in for Minecraft's PacketType (class_9145), written for Hindsight's stand-in game.
package net.minecraft;

public record class_9145<T extends class_2596<?>>(class_2598 comp_2230, class_2960 comp_2231) {
    public static <T extends class_2596<?>> class_9145<T> s2c(String path) {
        return new class_9145<>(class_2598.field_11942, class_2960.method_60655("minecraft", path));
    }

    public static <T extends class_2596<?>> class_9145<T> c2s(String path) {
        return new class_9145<>(class_2598.field_11941, class_2960.method_60655("minecraft", path));
    }
}
