// Stand-in for Minecraft's EntitySpawnS2CPacket (class_2604), written for Hindsight's stand-in game.
package net.minecraft;

import java.util.UUID;

public class class_2604 implements class_2596<class_2602> {
    public static final class_9145<class_2604> TYPE = class_9145.s2c("add_entity");
    public static final class_9139<class_9129, class_2604> CODEC = class_9139.method_56437(
            (buf, p) -> {
                buf.method_10804(p.id).method_10797(p.uuid).method_10814(p.type.id);
                buf.method_52940(p.x).method_52940(p.y).method_52940(p.z);
                // Angles are sent as full floats and velocity as full doubles, while Minecraft
                // packs angles into bytes and velocity into scaled shorts, so values here come
                // back exactly as written.
                buf.method_52941(p.pitch).method_52941(p.yaw).method_52941(p.headYaw).method_10804(p.data);
                buf.method_52940(p.vx).method_52940(p.vy).method_52940(p.vz);
            },
            buf -> new class_2604(buf.method_10816(), buf.method_10790(), class_1299.byId(buf.method_19772()),
                    buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readFloat(), buf.readFloat(), buf.readFloat(),
                    buf.method_10816(), buf.readDouble(), buf.readDouble(), buf.readDouble()));
    private final int id, data;
    private final UUID uuid;
    private final class_1299<?> type;
    private final double x, y, z, vx, vy, vz;
    private final float pitch, yaw, headYaw;

    public class_2604(int id, UUID uuid, double x, double y, double z, float pitch, float yaw, class_1299<?> type,
            int data, class_243 velocity, double headYaw) {
        this(id, uuid, type, x, y, z, pitch, yaw, (float) headYaw, data, velocity.field_1352, velocity.field_1351, velocity.field_1350);
    }

    private class_2604(int id, UUID uuid, class_1299<?> type, double x, double y, double z, float pitch, float yaw,
            float headYaw, int data, double vx, double vy, double vz) {
        this.id = id;
        this.uuid = uuid;
        this.type = type;
        this.x = x;
        this.y = y;
        this.z = z;
        this.pitch = pitch;
        this.yaw = yaw;
        this.headYaw = headYaw;
        this.data = data;
        this.vx = vx;
        this.vy = vy;
        this.vz = vz;
    }

    public int method_11167() { return id; }
    public UUID method_11164() { return uuid; }
    public class_1299<?> method_11169() { return type; }
    public double method_11175() { return x; }
    public double method_11174() { return y; }
    public double method_11176() { return z; }
    public float method_11171() { return pitch; }
    public float method_11168() { return yaw; }
    public float method_43233() { return headYaw; }
    public double method_11170() { return vx; }
    public double method_11172() { return vy; }
    public double method_11173() { return vz; }

    @Override public class_9145<class_2604> method_65080() { return TYPE; }
    @Override public String toString() { return "AddEntity " + id + " " + type.id + " at " + x + " " + y + " " + z; }
}
