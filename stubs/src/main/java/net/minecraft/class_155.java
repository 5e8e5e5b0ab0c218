// Stand-in for Minecraft's SharedConstants (class_155), written for Hindsight's stand-in game.
package net.minecraft;

public final class class_155 {
    private class_155() {}

    public static int method_31372() { return 767; }
}
