// Stand-in for Minecraft's BundleSplitterPacket (class_8037), written for Hindsight's stand-in game.
// Marks where a bundle of play packets starts and ends; it carries nothing.
package net.minecraft;

public class class_8037 implements class_2596<class_2602> {
    public static final class_9145<class_8037> TYPE = class_9145.s2c("bundle_delimiter");
    public static final class_9139<class_9129, class_8037> CODEC = class_9139.method_56437((buf, p) -> {}, buf -> new class_8037());

    @Override public class_9145<class_8037> method_65080() { return TYPE; }
}
