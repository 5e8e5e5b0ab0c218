// Stand-in for Minecraft's EntityEquipmentUpdateS2CPacket (class_2744), written for Hindsight's stand-in game.
package net.minecraft;

import com.mojang.datafixers.util.Pair;
import java.util.ArrayList;
import java.util.List;

public class class_2744 implements class_2596<class_2602> {
    public static final class_9145<class_2744> TYPE = class_9145.s2c("set_equipment");
    public static final class_9139<class_9129, class_2744> CODEC = class_9139.method_56437(
            (buf, p) -> {
                // Minecraft marks continuation with the slot byte's top bit and writes whole
                // stacks; this stub sends a count, slot ordinals, item names and amounts only.
                buf.method_10804(p.id).method_10804(p.equipment.size());
                for (Pair<class_1304, class_1799> e : p.equipment) {
                    buf.method_10804(e.getFirst().ordinal()).method_10814(e.getSecond().method_7909().toString())
                            .method_10804(e.getSecond().method_7947());
                }
            },
            buf -> {
                int id = buf.method_10816();
                int n = buf.method_10816();
                List<Pair<class_1304, class_1799>> list = new ArrayList<>();
                for (int i = 0; i < n; i++) {
                    class_1304 slot = class_1304.values()[buf.method_10816()];
                    class_1792 item = class_1792.named(buf.method_19772());
                    list.add(Pair.of(slot, new class_1799(item, buf.method_10816())));
                }
                return new class_2744(id, list);
            });
    private final int id;
    private final List<Pair<class_1304, class_1799>> equipment;

    public class_2744(int id, List<Pair<class_1304, class_1799>> equipment) {
        this.id = id;
        this.equipment = equipment;
    }


    @Override public class_9145<class_2744> method_65080() { return TYPE; }
}
