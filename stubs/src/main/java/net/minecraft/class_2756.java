// Stand-in for Minecraft's DoubleBlockHalf (class_2756), written for Hindsight's stand-in game.
package net.minecraft;

public enum class_2756 implements class_3542 {
    field_12609("upper"),
    field_12607("lower");

    private final String id;

    class_2756(String id) { this.id = id; }

    @Override public String method_15434() { return id; }
    @Override public String toString() { return id; }
}
