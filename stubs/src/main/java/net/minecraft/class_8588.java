// Stand-in for Minecraft's EnterReconfigurationS2CPacket (class_8588), written for Hindsight's stand-in game.
// Sent in play to send the client back to the configuration phase.
package net.minecraft;

public final class class_8588 implements class_2596<class_2602> {
    public static final class_8588 field_47997 = new class_8588();
    public static final class_9145<class_8588> TYPE = class_9145.s2c("start_configuration");
    public static final class_9139<class_9129, class_8588> CODEC = class_9139.method_56431(field_47997);

    private class_8588() {}

    @Override public class_9145<class_8588> method_65080() { return TYPE; }
}
