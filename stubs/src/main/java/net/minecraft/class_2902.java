// Stand-in for Minecraft's Heightmap (class_2902), written for Hindsight's stand-in game.
package net.minecraft;

public class class_2902 {
    public enum class_2903 {
        field_13202,
        field_13197,
        field_13203,
        field_13200
    }
}
