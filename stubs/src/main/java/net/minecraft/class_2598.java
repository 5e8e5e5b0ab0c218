// Stand-in for Minecraft's NetworkSide (class_2598), written for Hindsight's stand-in game.
package net.minecraft;

public enum class_2598 {
    field_11941,
    field_11942
}
