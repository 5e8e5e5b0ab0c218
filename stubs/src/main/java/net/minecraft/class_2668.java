// Stand-in for Minecraft's GameStateChangeS2CPacket (class_2668), written for Hindsight's stand-in game.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class class_2668 implements class_2596<class_2602> {
    public static final class_5402 field_25646 = new class_5402(1);
    public static final class_5402 field_25647 = new class_5402(2);
    public static final class_5402 field_25648 = new class_5402(3);
    public static final class_5402 field_25649 = new class_5402(4);
    public static final class_5402 field_25650 = new class_5402(5);
    public static final class_5402 field_25652 = new class_5402(7);
    public static final class_5402 field_25653 = new class_5402(8);
    public static final class_5402 field_46637 = new class_5402(13);
    public static final class_9145<class_2668> TYPE = class_9145.s2c("game_event");
    public static final class_9139<class_9129, class_2668> CODEC = class_9139.method_56437(
            (buf, p) -> buf.method_52997(p.reason.id).method_52941(p.value),
            buf -> new class_2668(class_5402.byId(buf.readUnsignedByte()), buf.readFloat()));
    private final class_5402 reason;
    private final float value;

    public class_2668(class_5402 reason, float value) {
        this.reason = reason;
        this.value = value;
    }

    public class_5402 method_11491() { return reason; }

    @Override public class_9145<class_2668> method_65080() { return TYPE; }
    @Override public String toString() { return "GameEvent " + reason.id + " " + value; }

    /** The kind of game event, known by its id. */
    public static final class class_5402 {
        private static final Map<Integer, class_5402> BY_ID = new ConcurrentHashMap<>();
        final int id;

        public class_5402(int id) {
            this.id = id;
            BY_ID.putIfAbsent(id, this);
        }

        static class_5402 byId(int id) {
            class_5402 r = BY_ID.get(id);
            // An unknown id gives a new reason in this stub, where Minecraft's packet looks the id
            // up and gets null.
            return r != null ? r : new class_5402(id);
        }
    }
}
