// Stand-in for Minecraft's EntityTrackerUpdateS2CPacket (class_2739), written for Hindsight's stand-in game.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public record class_2739(int comp_1127, List<class_2945.class_7834<?>> comp_1128) implements class_2596<class_2602> {
    public static final class_9145<class_2739> TYPE = class_9145.s2c("set_entity_data");
    public static final class_9139<class_9129, class_2739> CODEC = class_9139.method_56437(
            (buf, p) -> {
                // Minecraft ends the entries with a 255 byte instead of this stub's leading varint
                // count.
                buf.method_10804(p.comp_1127).method_10804(p.comp_1128.size());
                for (class_2945.class_7834<?> e : p.comp_1128) e.write(buf);
            },
            buf -> {
                int id = buf.method_10816();
                int n = buf.method_10816();
                List<class_2945.class_7834<?>> list = new ArrayList<>();
                for (int i = 0; i < n; i++) list.add(class_2945.class_7834.read(buf));
                return new class_2739(id, list);
            });

    @Override public class_9145<class_2739> method_65080() { return TYPE; }
}
