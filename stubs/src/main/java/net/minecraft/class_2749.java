// Stand-in for Minecraft's HealthUpdateS2CPacket (class_2749), written for Hindsight's stand-in game.
package net.minecraft;

public class class_2749 implements class_2596<class_2602> {
    public static final class_9145<class_2749> TYPE = class_9145.s2c("set_health");
    public static final class_9139<class_9129, class_2749> CODEC = class_9139.method_56437(
            (buf, p) -> buf.method_52941(p.health).method_10804(p.food).method_52941(p.saturation),
            buf -> new class_2749(buf.readFloat(), buf.method_10816(), buf.readFloat()));
    /**
     * No getters here, unlike the game's packet, which exposes health, food and saturation.
     */
    private final float health, saturation;
    private final int food;

    public class_2749(float health, int food, float saturation) {
        this.health = health;
        this.food = food;
        this.saturation = saturation;
    }

    @Override public class_9145<class_2749> method_65080() { return TYPE; }
}
