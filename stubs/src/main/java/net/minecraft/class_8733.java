// Stand-in for Minecraft's ReadyS2CPacket (class_8733): the end of the configuration phase.
package net.minecraft;

public final class class_8733 implements class_2596<class_2547> {
    public static final class_8733 field_48690 = new class_8733();
    public static final class_9145<class_8733> TYPE = class_9145.s2c("finish_configuration");
    public static final class_9139<class_9129, class_8733> CODEC = class_9139.method_56431(field_48690);

    private class_8733() {}

    @Override public class_9145<class_8733> method_65080() { return TYPE; }
}
