// Stand-in for Minecraft's PlayerRespawnS2CPacket (class_2724), written for Hindsight's stand-in game.
package net.minecraft;

public record class_2724(class_8589 commonPlayerSpawnInfo, byte dataToKeep) implements class_2596<class_2602> {
    public static final class_9145<class_2724> TYPE = class_9145.s2c("respawn");
    public static final class_9139<class_9129, class_2724> CODEC = class_9139.method_56437(
            (buf, p) -> {
                p.commonPlayerSpawnInfo.write(buf);
                buf.method_52997(p.dataToKeep);
            },
            buf -> new class_2724(class_8589.read(buf), buf.readByte()));

    @Override public class_9145<class_2724> method_65080() { return TYPE; }
}
