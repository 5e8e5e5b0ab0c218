// Stand-in for Minecraft's EntityS2CPacket (class_2684), written for Hindsight's stand-in game.
package net.minecraft;

/**
 * A relative entity move: deltas in 1/4096 of a block, angles in 1/256 of a turn. The wire form
 * starts with the varint entity id.
 */
public abstract class class_2684 implements class_2596<class_2602> {
    protected final int id;
    protected final short deltaX, deltaY, deltaZ;
    protected final byte yaw, pitch;
    protected final boolean onGround, rotate, positionChanged;

    protected class_2684(int id, short deltaX, short deltaY, short deltaZ, byte yaw, byte pitch, boolean onGround,
            boolean rotate, boolean positionChanged) {
        this.id = id;
        this.deltaX = deltaX;
        this.deltaY = deltaY;
        this.deltaZ = deltaZ;
        this.yaw = yaw;
        this.pitch = pitch;
        this.onGround = onGround;
        this.rotate = rotate;
        this.positionChanged = positionChanged;
    }

    /**
     * Minecraft's EntityS2CPacket also offers a lookup of the moved entity from a world; this stub
     * gives only the raw deltas, angles and flags through these getters.
     */
    public short method_36150() { return deltaX; }
    public short method_36151() { return deltaY; }
    public short method_36152() { return deltaZ; }
    public byte method_11649() { return yaw; }
    public byte method_11650() { return pitch; }
    public boolean method_11652() { return rotate; }
    public boolean method_22826() { return positionChanged; }
    public boolean method_11653() { return onGround; }

    @Override public String toString() { return getClass().getSimpleName() + " " + id + " " + deltaX + " " + deltaY + " " + deltaZ; }

    /** A move without turning. */
    public static class class_2685 extends class_2684 {
        public static final class_9145<class_2685> TYPE = class_9145.s2c("move_entity_pos");
        public static final class_9139<class_9129, class_2685> CODEC = class_9139.method_56437(
                (buf, p) -> buf.method_10804(p.id).method_52998(p.deltaX).method_52998(p.deltaY).method_52998(p.deltaZ).method_52964(p.onGround),
                buf -> new class_2685(buf.method_10816(), buf.readShort(), buf.readShort(), buf.readShort(), buf.readBoolean()));

        public class_2685(int id, short deltaX, short deltaY, short deltaZ, boolean onGround) {
            super(id, deltaX, deltaY, deltaZ, (byte) 0, (byte) 0, onGround, false, true);
        }

        @Override public class_9145<class_2685> method_65080() { return TYPE; }
    }

    /** A move and a turn. */
    public static class class_2686 extends class_2684 {
        public static final class_9145<class_2686> TYPE = class_9145.s2c("move_entity_pos_rot");
        public static final class_9139<class_9129, class_2686> CODEC = class_9139.method_56437(
                (buf, p) -> buf.method_10804(p.id).method_52998(p.deltaX).method_52998(p.deltaY).method_52998(p.deltaZ)
                        .method_52997(p.yaw).method_52997(p.pitch).method_52964(p.onGround),
                buf -> new class_2686(buf.method_10816(), buf.readShort(), buf.readShort(), buf.readShort(),
                        buf.readByte(), buf.readByte(), buf.readBoolean()));

        public class_2686(int id, short deltaX, short deltaY, short deltaZ, byte yaw, byte pitch, boolean onGround) {
            super(id, deltaX, deltaY, deltaZ, yaw, pitch, onGround, true, true);
        }

        @Override public class_9145<class_2686> method_65080() { return TYPE; }
    }

    /** A turn in place. */
    public static class class_2687 extends class_2684 {
        public static final class_9145<class_2687> TYPE = class_9145.s2c("move_entity_rot");
        public static final class_9139<class_9129, class_2687> CODEC = class_9139.method_56437(
                (buf, p) -> buf.method_10804(p.id).method_52997(p.yaw).method_52997(p.pitch).method_52964(p.onGround),
                buf -> new class_2687(buf.method_10816(), buf.readByte(), buf.readByte(), buf.readBoolean()));

        public class_2687(int id, byte yaw, byte pitch, boolean onGround) {
            super(id, (short) 0, (short) 0, (short) 0, yaw, pitch, onGround, true, false);
        }

        @Override public class_9145<class_2687> method_65080() { return TYPE; }
    }
}
