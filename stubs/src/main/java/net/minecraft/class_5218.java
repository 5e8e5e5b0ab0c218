// Stand-in for Minecraft's WorldSavePath (class_5218), written for Hindsight's stand-in game.
package net.minecraft;

public final class class_5218 {
    public static final class_5218 field_24188 = new class_5218(".");
    private final String relative;

    private class_5218(String relative) { this.relative = relative; }

    public String method_27423() { return relative; }
}
