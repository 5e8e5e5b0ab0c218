// Stand-in for Minecraft's EntitiesDestroyS2CPacket (class_2716), written for Hindsight's stand-in game.
package net.minecraft;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;

public class class_2716 implements class_2596<class_2602> {
    public static final class_9145<class_2716> TYPE = class_9145.s2c("remove_entities");
    public static final class_9139<class_9129, class_2716> CODEC = class_9139.method_56437(
            (buf, p) -> {
                buf.method_10804(p.ids.size());
                for (int id : p.ids) buf.method_10804(id);
            },
            buf -> {
                int[] ids = new int[buf.method_10816()];
                for (int i = 0; i < ids.length; i++) ids[i] = buf.method_10816();
                return new class_2716(ids);
            });
    private final IntList ids;

    public class_2716(int... ids) { this.ids = new IntArrayList(ids); }

    public IntList method_36548() { return ids; }

    @Override public class_9145<class_2716> method_65080() { return TYPE; }
    @Override public String toString() { return "RemoveEntities " + ids; }
}
