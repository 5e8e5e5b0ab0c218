// Stand-in for Minecraft's WorldTimeUpdateS2CPacket (class_2761), written for Hindsight's stand-in game.
package net.minecraft;

public class class_2761 implements class_2596<class_2602> {
    public static final class_9145<class_2761> TYPE = class_9145.s2c("set_time");
    public static final class_9139<class_9129, class_2761> CODEC = class_9139.method_56437(
            (buf, p) -> buf.method_52974(p.time).method_52974(p.timeOfDay).method_52964(p.tickDayTime),
            buf -> new class_2761(buf.readLong(), buf.readLong(), buf.readBoolean()));
    private final long time, timeOfDay;
    private final boolean tickDayTime;

    public class_2761(long time, long timeOfDay, boolean tickDayTime) {
        this.time = time;
        this.timeOfDay = timeOfDay;
        this.tickDayTime = tickDayTime;
    }

    public long time() { return time; }
    public long timeOfDay() { return timeOfDay; }

    @Override public class_9145<class_2761> method_65080() { return TYPE; }
    @Override public String toString() { return "SetTime " + time + " " + timeOfDay; }
}
