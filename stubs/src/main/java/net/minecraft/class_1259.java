// Stand-in for Minecraft's BossBar (class_1259), written for Hindsight's stand-in game.
package net.minecraft;

public abstract class class_1259 {
    /** Colour. */
    public enum class_1260 { field_5788, field_5780, field_5784, field_5785, field_5782, field_5783, field_5786 }

    /** Style. */
    public enum class_1261 { field_5795, field_5796, field_5791, field_5793, field_5790 }
}
