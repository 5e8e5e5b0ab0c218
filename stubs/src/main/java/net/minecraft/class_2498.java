// Stand-in for Minecraft's BlockSoundGroup (class_2498), written for Hindsight's stand-in game.
package net.minecraft;

public class class_2498 {
    public static final class_2498 field_11547 = new class_2498();

    public float method_10599() { return 1f; }
}
