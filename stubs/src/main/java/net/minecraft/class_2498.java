// Stand-in for Minecraft's BlockSoundGroup (class_2498), written for Hindsight's stand-in game.
package net.minecraft;

public class class_2498 {
    public static final class_2498 field_11547 = new class_2498();

    private static final class_3414 BREAK = class_3414.method_47908(class_2960.method_60655("minecraft", "block.stone.break"));
    private static final class_3414 PLACE = class_3414.method_47908(class_2960.method_60655("minecraft", "block.stone.place"));

    public float method_10599() { return 1f; }
    public class_3414 method_10595() { return BREAK; }
    public class_3414 method_10598() { return PLACE; }
}
