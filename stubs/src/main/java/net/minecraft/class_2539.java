// Stand-in for Minecraft's NetworkPhase (class_2539), written for Hindsight's stand-in game.
package net.minecraft;

public enum class_2539 {
    field_20590,
    field_20591,
    field_20592,
    field_20593,
    field_45671
}
