// Stand-in for Minecraft's MapColor (class_3620), written for Hindsight's stand-in game.
package net.minecraft;

public final class class_3620 {
    public static final class_3620 field_16008 = new class_3620(0, 0);
    public static final class_3620 field_15977 = new class_3620(1, 0x7FB238);
    public static final class_3620 field_16005 = new class_3620(5, 0xFF0000);
    public static final class_3620 field_16016 = new class_3620(6, 0xA7A7A7);
    public static final class_3620 field_16004 = new class_3620(7, 0x007C00);
    public static final class_3620 field_16000 = new class_3620(10, 0x976D4D);
    public static final class_3620 field_16023 = new class_3620(11, 0x707070);
    public static final class_3620 field_15996 = new class_3620(13, 0x8F7748);
    public static final class_3620 field_16001 = new class_3620(30, 0xFAEE4D);
    public static final class_3620 field_16028 = new class_3620(33, 0x00D93A);
    public static final class_3620 field_16017_SPRUCE = new class_3620(34, 0x815631);

    public final int field_16021;
    public final int field_16011;

    private class_3620(int id, int color) {
        this.field_16021 = id;
        this.field_16011 = color;
    }
}
