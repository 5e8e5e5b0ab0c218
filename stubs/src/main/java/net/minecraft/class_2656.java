// Stand-in for Minecraft's CooldownUpdateS2CPacket (class_2656), written for Hindsight's stand-in game.
package net.minecraft;

public record class_2656(class_1792 item, int cooldown) implements class_2596<class_2602> {
    public static final class_9145<class_2656> TYPE = class_9145.s2c("cooldown");
    public static final class_9139<class_9129, class_2656> CODEC = class_9139.method_56437(
            (buf, p) -> buf.method_10814(p.item.toString()).method_10804(p.cooldown),
            buf -> new class_2656(class_1792.named(buf.method_19772()), buf.method_10816()));

    @Override public class_9145<class_2656> method_65080() { return TYPE; }
}
