// Stand-in for Minecraft's EntityAttributesS2CPacket (class_2781), written for Hindsight's stand-in game.
// The stand-in keeps no attribute values, so only the entity id and the number of attributes travel.
package net.minecraft;

import java.util.Collection;

public class class_2781 implements class_2596<class_2602> {
    public static final class_9145<class_2781> TYPE = class_9145.s2c("update_attributes");
    public static final class_9139<class_9129, class_2781> CODEC = class_9139.method_56437(
            (buf, p) -> buf.method_10804(p.id).method_10804(p.count), buf -> new class_2781(buf.method_10816(), buf.method_10816()));
    private final int id, count;

    public class_2781(int id, Collection<class_1324> attributes) { this(id, attributes.size()); }

    private class_2781(int id, int count) {
        this.id = id;
        this.count = count;
    }

    @Override public class_9145<class_2781> method_65080() { return TYPE; }
    @Override public String toString() { return "UpdateAttributes " + id + " (" + count + ")"; }
}
