// Stand-in for Minecraft's PlayerPositionLookS2CPacket (class_2708), written for Hindsight's stand-in game.
package net.minecraft;

import java.util.Set;

public class class_2708 implements class_2596<class_2602> {
    public static final class_9145<class_2708> TYPE = class_9145.s2c("player_position");
    public static final class_9139<class_9129, class_2708> CODEC = class_9139.method_56437(
            (buf, p) -> buf.method_52940(p.x).method_52940(p.y).method_52940(p.z).method_52941(p.yaw).method_52941(p.pitch).method_10804(p.teleportId),
            buf -> new class_2708(buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readFloat(), buf.readFloat(), Set.of(), buf.method_10816()));
    private final double x, y, z;
    private final float yaw, pitch;
    private final int teleportId;

    /**
     * The flags are ignored and never sent, unlike Minecraft, where they mark which values are
     * relative.
     */
    public class_2708(double x, double y, double z, float yaw, float pitch, Set<?> flags, int teleportId) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
        this.teleportId = teleportId;
    }

    public double method_11734() { return x; }
    public double method_11735() { return y; }
    public double method_11738() { return z; }
    public float method_11736() { return yaw; }
    public float method_11739() { return pitch; }

    @Override public class_9145<class_2708> method_65080() { return TYPE; }
    @Override public String toString() { return "PlayerPosition " + x + " " + y + " " + z + " " + yaw + " " + pitch; }
}
