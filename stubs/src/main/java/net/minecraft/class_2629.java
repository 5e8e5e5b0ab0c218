// Stand-in for Minecraft's BossBarS2CPacket (class_2629), written for Hindsight's stand-in game.
package net.minecraft;

import java.util.UUID;

/** One change to a boss bar: added, removed, its progress or its name. */
public class class_2629 implements class_2596<class_2602> {
    public static final class_9145<class_2629> TYPE = class_9145.s2c("boss_event");
    public static final class_9139<class_9129, class_2629> CODEC = class_9139.method_56437(class_2629::write, class_2629::read);
    /**
     * This stub has only four of Minecraft's six boss bar changes: style and flag updates are
     * missing, and the handler has no methods for them.
     */
    private static final int ADD = 0, REMOVE = 1, PROGRESS = 2, NAME = 3;
    private final UUID id;
    private final int action;
    private final class_2561 name;
    private final float progress;
    private final class_1259.class_1260 color;
    private final class_1259.class_1261 style;
    /** 1 darken screen, 2 boss music, 4 thicken fog. */
    private final int flags;

    private class_2629(UUID id, int action, class_2561 name, float progress, class_1259.class_1260 color, class_1259.class_1261 style, int flags) {
        this.id = id;
        this.action = action;
        this.name = name;
        this.progress = progress;
        this.color = color;
        this.style = style;
        this.flags = flags;
    }

    public static class_2629 add(UUID id, class_2561 name, float progress, class_1259.class_1260 color, class_1259.class_1261 style,
            boolean darkenScreen, boolean playMusic, boolean thickenFog) {
        return new class_2629(id, ADD, name, progress, color, style, (darkenScreen ? 1 : 0) | (playMusic ? 2 : 0) | (thickenFog ? 4 : 0));
    }

    public static class_2629 remove(UUID id) { return new class_2629(id, REMOVE, null, 0, null, null, 0); }
    public static class_2629 progress(UUID id, float progress) { return new class_2629(id, PROGRESS, null, progress, null, null, 0); }
    public static class_2629 name(UUID id, class_2561 name) { return new class_2629(id, NAME, name, 0, null, null, 0); }

    /** Hands the change to the matching method of the handler. */
    public void method_34091(class_5881 handler) {
        switch (action) {
            case ADD -> handler.method_34103(id, name, progress, color, style, (flags & 1) != 0, (flags & 2) != 0, (flags & 4) != 0);
            case REMOVE -> handler.method_34099(id);
            case PROGRESS -> handler.method_34100(id, progress);
            default -> handler.method_34102(id, name);
        }
    }

    private static void write(class_9129 buf, class_2629 p) {
        buf.method_10797(p.id).method_10804(p.action);
        switch (p.action) {
            case ADD -> buf.writeText(p.name).method_52941(p.progress).method_10804(p.color.ordinal())
                    .method_10804(p.style.ordinal()).method_52997(p.flags);
            case PROGRESS -> buf.method_52941(p.progress);
            case NAME -> buf.writeText(p.name);
            default -> {}
        }
    }

    private static class_2629 read(class_9129 buf) {
        UUID id = buf.method_10790();
        return switch (buf.method_10816()) {
            case ADD -> new class_2629(id, ADD, buf.readText(), buf.readFloat(), class_1259.class_1260.values()[buf.method_10816()],
                    class_1259.class_1261.values()[buf.method_10816()], buf.readUnsignedByte());
            case REMOVE -> remove(id);
            case PROGRESS -> progress(id, buf.readFloat());
            case NAME -> name(id, buf.readText());
            default -> throw new IllegalStateException("Unknown boss bar action");
        };
    }

    @Override public class_9145<class_2629> method_65080() { return TYPE; }
    @Override public String toString() { return "BossEvent " + id + " action " + action; }

    /** What a client does with each kind of change. */
    public interface class_5881 {
        void method_34103(UUID id, class_2561 name, float progress, class_1259.class_1260 color, class_1259.class_1261 style,
                boolean darkenScreen, boolean playMusic, boolean thickenFog);

        void method_34099(UUID id);

        void method_34100(UUID id, float progress);

        void method_34102(UUID id, class_2561 name);
    }
}
