// Stand-in for Minecraft's StatisticsS2CPacket (class_2617), written for Hindsight's stand-in game.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

/** Statistic values by name. */
public record class_2617(Map<String, Integer> stats) implements class_2596<class_2602> {
    public static final class_9145<class_2617> TYPE = class_9145.s2c("award_stats");
    /**
     * Stats are written as name strings with varint values, while Minecraft's packet keys them by
     * stat type and registry entry.
     */
    public static final class_9139<class_9129, class_2617> CODEC = class_9139.method_56437(
            (buf, p) -> {
                buf.method_10804(p.stats.size());
                p.stats.forEach((k, v) -> buf.method_10814(k).method_10804(v));
            },
            buf -> {
                Map<String, Integer> stats = new LinkedHashMap<>();
                for (int i = buf.method_10816(); i > 0; i--) stats.put(buf.method_19772(), buf.method_10816());
                return new class_2617(stats);
            });

    @Override public class_9145<class_2617> method_65080() { return TYPE; }
}
