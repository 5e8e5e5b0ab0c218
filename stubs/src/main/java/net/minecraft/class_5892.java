// Stand-in for Minecraft's DeathMessageS2CPacket (class_5892), written for Hindsight's stand-in game.
package net.minecraft;

public record class_5892(int playerId, class_2561 message) implements class_2596<class_2602> {
    public static final class_9145<class_5892> TYPE = class_9145.s2c("player_combat_kill");
    public static final class_9139<class_9129, class_5892> CODEC = class_9139.method_56437(
            (buf, p) -> buf.method_10804(p.playerId).writeText(p.message), buf -> new class_5892(buf.method_10816(), buf.readText()));

    @Override public class_9145<class_5892> method_65080() { return TYPE; }
}
