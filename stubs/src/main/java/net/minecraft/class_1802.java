// Stand-in for Minecraft's Items (class_1802), written for Hindsight's stand-in game.
package net.minecraft;

public final class class_1802 {
    public static final class_1792 field_8162 = class_1792.named("minecraft:air");
    public static final class_1792 field_8403 = class_1792.named("minecraft:iron_pickaxe");
    public static final class_1792 field_8792 = class_2246.field_10620.method_8389();

    private class_1802() {}
}
