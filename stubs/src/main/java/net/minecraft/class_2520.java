// Stand-in for Minecraft's NbtElement (class_2520): a small NBT of compounds and plain values, in
// the unnamed network form (a type byte, then the value).
package net.minecraft;

import io.netty.buffer.ByteBuf;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public interface class_2520 {
    byte method_10711();

    static class_2520 of(Object value) {
        return new Value(value);
    }

    /** A compound tag: named values. */
    final class Compound implements class_2520 {
        public final Map<String, class_2520> entries = new LinkedHashMap<>();

        @Override public byte method_10711() { return 10; }
        @Override public String toString() { return entries.toString(); }
    }

    /** A plain value: byte (booleans too), int, long, float, double or string. */
    record Value(Object value) implements class_2520 {
        @Override public byte method_10711() {
            return switch (value) {
                case Boolean b -> 1;
                case Byte b -> 1;
                case Integer i -> 3;
                case Long l -> 4;
                case Float f -> 5;
                case Double d -> 6;
                // A Short or any other unlisted type falls through to a string tag here, where the
                // game has its own tag types for shorts, arrays and lists.
                default -> 8;
            };
        }
    }

    static void write(ByteBuf buf, class_2520 nbt) {
        buf.writeByte(nbt.method_10711());
        writeBody(buf, nbt);
    }

    private static void writeBody(ByteBuf buf, class_2520 nbt) {
        if (nbt instanceof Compound c) {
            for (Map.Entry<String, class_2520> e : c.entries.entrySet()) {
                buf.writeByte(e.getValue().method_10711());
                utf(buf, e.getKey());
                writeBody(buf, e.getValue());
            }
            buf.writeByte(0);
            return;
        }
        Object v = ((Value) nbt).value();
        switch (v) {
            case Boolean b -> buf.writeByte(b ? 1 : 0);
            case Byte b -> buf.writeByte(b);
            case Integer i -> buf.writeInt(i);
            case Long l -> buf.writeLong(l);
            case Float f -> buf.writeFloat(f);
            case Double d -> buf.writeDouble(d);
            default -> utf(buf, String.valueOf(v));
        }
    }

    static class_2520 read(ByteBuf buf) {
        return readBody(buf, buf.readByte());
    }

    private static class_2520 readBody(ByteBuf buf, byte type) {
        return switch (type) {
            case 10 -> {
                Compound c = new Compound();
                for (byte t = buf.readByte(); t != 0; t = buf.readByte()) {
                    String key = utf(buf);
                    c.entries.put(key, readBody(buf, t));
                }
                yield c;
            }
            case 1 -> new Value(buf.readByte());
            case 3 -> new Value(buf.readInt());
            case 4 -> new Value(buf.readLong());
            case 5 -> new Value(buf.readFloat());
            case 6 -> new Value(buf.readDouble());
            case 8 -> new Value(utf(buf));
            default -> throw new IllegalStateException("Unknown NBT type " + type);
        };
    }

    /**
     * Writes plain UTF-8 and does not check the length, so over 65535 bytes the short wraps; the
     * game's DataOutput.writeUTF uses modified UTF-8 and throws instead.
     */
    private static void utf(ByteBuf buf, String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        buf.writeShort(b.length);
        buf.writeBytes(b);
    }

    private static String utf(ByteBuf buf) {
        byte[] b = new byte[buf.readUnsignedShort()];
        buf.readBytes(b);
        return new String(b, StandardCharsets.UTF_8);
    }
}
