// Stand-in for Minecraft's PacketByteBuf (class_2540): a ByteBuf that delegates to the buffer it
// wraps, with Minecraft's varints, strings, UUIDs and NBT on top.
package net.minecraft;

import io.netty.buffer.ByteBuf;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class class_2540 extends ByteBuf {
    private final ByteBuf parent;

    public class_2540(ByteBuf parent) {
        this.parent = parent;
    }

    public class_2540 method_10804(int value) {
        while ((value & ~0x7F) != 0) {
            parent.writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        parent.writeByte(value);
        return this;
    }

    public int method_10816() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new IllegalStateException("VarInt too big");
            byte b = parent.readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }

    public class_2540 method_10791(long value) {
        while ((value & ~0x7FL) != 0) {
            parent.writeByte((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        parent.writeByte((int) value);
        return this;
    }

    public long method_10792() {
        long value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 70) throw new IllegalStateException("VarLong too big");
            byte b = parent.readByte();
            value |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }

    public class_2540 method_10814(String s) { return method_10788(s, 32767); }

    public class_2540 method_10788(String s, int max) {
        if (s.length() > max) throw new IllegalArgumentException("String too big (was " + s.length() + " characters, max " + max + ")");
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        method_10804(bytes.length);
        parent.writeBytes(bytes);
        return this;
    }

    public String method_19772() { return method_10800(32767); }

    public String method_10800(int max) {
        int length = method_10816();
        if (length < 0 || length > max * 3) throw new IllegalStateException("The received string is too long: " + length);
        byte[] bytes = new byte[length];
        parent.readBytes(bytes);
        String s = new String(bytes, StandardCharsets.UTF_8);
        if (s.length() > max) throw new IllegalStateException("The received string is longer than " + max);
        return s;
    }

    public class_2540 method_10797(UUID id) {
        parent.writeLong(id.getMostSignificantBits());
        parent.writeLong(id.getLeastSignificantBits());
        return this;
    }

    public UUID method_10790() { return new UUID(parent.readLong(), parent.readLong()); }

    public class_2540 method_10813(byte[] data) {
        method_10804(data.length);
        parent.writeBytes(data);
        return this;
    }


    public byte[] method_10803(int max) {
        int length = method_10816();
        if (length < 0 || length > max) throw new IllegalStateException("ByteArray with size " + length + " is bigger than allowed " + max);
        byte[] data = new byte[length];
        parent.readBytes(data);
        return data;
    }

    public class_2540 method_10794(class_2520 nbt) {
        class_2520.write(this, nbt);
        return this;
    }


    public class_2540 method_52940(double v) { parent.writeDouble(v); return this; }
    public class_2540 method_52941(float v) { parent.writeFloat(v); return this; }
    public class_2540 method_52964(boolean v) { parent.writeBoolean(v); return this; }
    public class_2540 method_52974(long v) { parent.writeLong(v); return this; }
    public class_2540 method_53002(int v) { parent.writeInt(v); return this; }
    public class_2540 method_52998(int v) { parent.writeShort(v); return this; }
    public class_2540 method_52997(int v) { parent.writeByte(v); return this; }
    public class_2540 method_52983(byte[] v) { parent.writeBytes(v); return this; }
    public class_2540 method_52979(byte[] v) { parent.readBytes(v); return this; }

    /** Text on the wire: its content, colour and siblings (the stand-in's own form). */
    public class_2540 writeText(class_2561 text) {
        class_7417 c = text.method_10851();
        if (c instanceof class_2588 t) {
            method_52997(1);
            method_10814(t.method_11022());
            method_52964(t.fallback() != null);
            if (t.fallback() != null) method_10814(t.fallback());
            method_10804(t.method_11023().length);
            for (Object a : t.method_11023()) {
                if (a instanceof class_2561 nested) {
                    method_52997(1);
                    writeText(nested);
                } else {
                    method_52997(0);
                    method_10814(String.valueOf(a));
                }
            }
        } else {
            method_52997(0);
            method_10814(c.text());
        }
        class_124 color = text.method_10866().color();
        method_10804(color == null ? -1 : color.ordinal());
        method_10804(text.method_10855().size());
        for (class_2561 s : text.method_10855()) writeText(s);
        return this;
    }

    public class_2561 readText() {
        class_5250 text;
        if (parent.readByte() == 1) {
            String key = method_19772();
            String fallback = parent.readBoolean() ? method_19772() : null;
            Object[] args = new Object[method_10816()];
            for (int i = 0; i < args.length; i++) args[i] = parent.readByte() == 1 ? readText() : method_19772();
            text = class_2561.method_48322(key, fallback, args);
        } else {
            text = class_2561.method_43470(method_19772());
        }
        int color = method_10816();
        if (color >= 0) text.method_27692(class_124.values()[color]);
        int n = method_10816();
        for (int i = 0; i < n; i++) text.method_10852(readText());
        return text;
    }

    @Override public boolean equals(java.lang.Object a0) { return parent.equals(a0); }
    @Override public java.lang.String toString(int a0, int a1, java.nio.charset.Charset a2) { return parent.toString(a0, a1, a2); }
    @Override public java.lang.String toString(java.nio.charset.Charset a0) { return parent.toString(a0); }
    @Override public java.lang.String toString() { return parent.toString(); }
    @Override public int hashCode() { return parent.hashCode(); }
    @Override public int compareTo(io.netty.buffer.ByteBuf a0) { return parent.compareTo(a0); }
    @Override public int indexOf(int a0, int a1, byte a2) { return parent.indexOf(a0, a1, a2); }
    @Override public boolean getBoolean(int a0) { return parent.getBoolean(a0); }
    @Override public byte getByte(int a0) { return parent.getByte(a0); }
    @Override public short getShort(int a0) { return parent.getShort(a0); }
    @Override public char getChar(int a0) { return parent.getChar(a0); }
    @Override public int getInt(int a0) { return parent.getInt(a0); }
    @Override public long getLong(int a0) { return parent.getLong(a0); }
    @Override public float getFloat(int a0) { return parent.getFloat(a0); }
    @Override public double getDouble(int a0) { return parent.getDouble(a0); }
    @Override public io.netty.buffer.ByteBuf clear() { io.netty.buffer.ByteBuf r = parent.clear(); return r == parent ? this : r; }
    @Override public io.netty.buffer.ByteBuf getBytes(int a0, byte[] a1) { io.netty.buffer.ByteBuf r = parent.getBytes(a0, a1); return r == parent ? this : r; }
    @Override public io.netty.buffer.ByteBuf getBytes(int a0, byte[] a1, int a2, int a3) { io.netty.buffer.ByteBuf r = parent.getBytes(a0, a1, a2, a3); return r == parent ? this : r; }
    @Override public io.netty.buffer.ByteBuf getBytes(int a0, java.nio.ByteBuffer a1) { io.netty.buffer.ByteBuf r = parent.getBytes(a0, a1); return r == parent ? this : r; }
    @Override public io.netty.buffer.ByteBuf getBytes(int a0, java.io.OutputStream a1, int a2) throws java.io.IOException { io.netty.buffer.ByteBuf r = parent.getBytes(a0, a1, a2); return r == parent ? this : r; }
    @Override public int getBytes(int a0, java.nio.channels.FileChannel a1, long a2, int a3) throws java.io.IOException { return parent.getBytes(a0, a1, a2, a3); }
    @Override public io.netty.buffer.ByteBuf getBytes(int a0, io.netty.buffer.ByteBuf a1) { io.netty.buffer.ByteBuf r = parent.getBytes(a0, a1); return r == parent ? this : r; }
    @Override public io.netty.buffer.ByteBuf getBytes(int a0, io.netty.buffer.ByteBuf a1, int a2) { io.netty.buffer.ByteBuf r = parent.getBytes(a0, a1, a2); return r == parent ? this : r; }
    @Override public int getBytes(int a0, java.nio.channels.GatheringByteChannel a1, int a2) throws java.io.IOException { return parent.getBytes(a0, a1, a2); }
    @Override public io.netty.buffer.ByteBuf getBytes(int a0, io.netty.buffer.ByteBuf a1, int a2, int a3) { io.netty.buffer.ByteBuf r = parent.getBytes(a0, a1, a2, a3); return r == parent ? this : r; }
    @Override public io.netty.buffer.ByteBuf copy() { io.netty.buffer.ByteBuf r = parent.copy(); return r == parent ? this : r; }
    @Override public io.netty.buffer.ByteBuf copy(int a0, int a1) { io.netty.buffer.ByteBuf r = parent.copy(a0, a1); return r == parent ? this : r; }
    @Override public boolean isDirect() { return parent.isDirect(); }
    @Override public boolean hasArray() { return parent.hasArray(); }
    @Override public byte[] array() { return parent.array(); }
    @Override public int arrayOffset() { return parent.arrayOffset(); }
    @Override public io.netty.buffer.ByteBuf writeInt(int a0) { io.netty.buffer.ByteBuf r = parent.writeInt(a0); return r == parent ? this : r; }
    @Override public int readInt() { return parent.readInt(); }
    @Override public io.netty.buffer.ByteBuf setBoolean(int a0, boolean a1) { io.netty.buffer.ByteBuf r = parent.setBoolean(a0, a1); return r == parent ? this : r; }
    @Override public io.netty.buffer.ByteBuf setByte(int a0, int a1) { io.netty.buffer.ByteBuf r = parent.setByte(a0, a1); return r == parent ? this : r; }
    @Override public io.netty.buffer.ByteBuf setChar(int a0, int a1) { io.netty.buffer.ByteBuf r = parent.setChar(a0, a1); return r == parent ? this : r; }
    @Override public io.netty.buffer.ByteBuf setShort(int a0, int a1) { io.netty.buffer.ByteBuf r = parent.setShort(a0, a1); return r == parent ? this : r; }
    @Override public io.netty.buffer.ByteBuf setInt(int a0, int a1) { io.netty.buffer.ByteBuf r = parent.setInt(a0, a1); return r == parent ? this : r; }
    @Override public io.netty.buffer.ByteBuf setLong(int a0, long a1) { io.netty.buffer.ByteBuf r = parent.setLong(a0, a1); return r == parent ? this : r; }
    @Override public io.netty.buffer.ByteBuf setFloat(int a0, float a1) { io.netty.buffer.ByteBuf r = parent.setFloat(a0, a1); return r == parent ? this : r; }
    @Override public io.netty.buffer.ByteBuf setDouble(int a0, double a1) { io.netty.buffer.ByteBuf r = parent.setDouble(a0, a1); return r == parent ? this : r; }
    @Override public io.netty.buffer.ByteBuf unwrap() { return parent; }
    @Override public int capacity() { return parent.capacity(); }
    @Override public io.netty.buffer.ByteBuf capacity(int a0) { io.netty.buffer.ByteBuf r = parent.capacity(a0); return r == parent ? this : r; }
    @Override public boolean isReadOnly() { return parent.isReadOnly(); }
    @Override public io.netty.buffer.ByteBuf slice() { io.netty.buffer.ByteBuf r = parent.slice(); return r == parent ? this : r; }
    @Override public io.netty.buffer.ByteBuf slice(int a0, int a1) { io.netty.buffer.ByteBuf r = parent.slice(a0, a1); return r == parent ? this : r; }
    @Override public io.netty.buffer.ByteBuf duplicate() { io.netty.buffer.ByteBuf r = parent.duplicate(); return r == parent ? this : r; }
    @Override public long readLong() { return parent.readLong(); }
    @Override public byte readByte() { return parent.readByte(); }
    @Override public short readShort() { return parent.readShort(); }
    @Override public io.netty.buffer.ByteBuf writeLong(long a0) { io.netty.buffer.ByteBuf r = parent.writeLong(a0); return r == parent ? this : r; }
    @Override public io.netty.buffer.ByteBuf writeByte(int a0) { io.netty.buffer.ByteBuf r = parent.writeByte(a0); return r == parent ? this : r; }
    @Override public io.netty.buffer.ByteBuf writeShort(int a0) { io.netty.buffer.ByteBuf r = parent.writeShort(a0); return r == parent ? this : r; }
    @Override public io.netty.buffer.ByteBuf readBytes(int a0) { io.netty.buffer.ByteBuf r = parent.readBytes(a0); return r == parent ? this : r; }
    @Override public io.netty.buffer.ByteBuf readBytes(byte[] a0) { io.netty.buffer.ByteBuf r = parent.readBytes(a0); return r == parent ? this : r; }
    @Override public io.netty.buffer.ByteBuf readBytes(java.nio.ByteBuffer a0) { io.netty.buffer.ByteBuf r = parent.readBytes(a0); return r == parent ? this : r; }
    @Override public io.netty.buffer.ByteBuf readBytes(byte[] a0, int a1, int a2) { io.netty.buffer.ByteBuf r = parent.readBytes(a0, a1, a2); return r == parent ? this : r; }
    @Override public io.netty.buffer.ByteBuf readBytes(io.netty.buffer.ByteBuf a0, int a1, int a2) { io.netty.buffer.ByteBuf r = parent.readBytes(a0, a1, a2); return r == parent ? this : r; }
    @Override public io.netty.buffer.ByteBuf readBytes(io.netty.buffer.ByteBuf a0) { io.netty.buffer.ByteBuf r = parent.readBytes(a0); return r == parent ? this : r; }
    @Override public io.netty.buffer.ByteBuf readBytes(io.netty.buffer.ByteBuf a0, int a1) { io.netty.buffer.ByteBuf r = parent.readBytes(a0, a1); return r == parent ? this : r; }
    @Override public int readBytes(java.nio.channels.FileChannel a0, long a1, int a2) throws java.io.IOException { return parent.readBytes(a0, a1, a2); }
    @Override public int readBytes(java.nio.channels.GatheringByteChannel a0, int a1) throws java.io.IOException { return parent.readBytes(a0, a1); }
    @Override public io.netty.buffer.ByteBuf readBytes(java.io.OutputStream a0, int a1) throws java.io.IOException { io.netty.buffer.ByteBuf r = parent.readBytes(a0, a1); return r == parent ? this : r; }
    @Override public io.netty.buffer.ByteBuf writeBytes(io.netty.buffer.ByteBuf a0, int a1, int a2) { io.netty.buffer.ByteBuf r = parent.writeBytes(a0, a1, a2); return r == parent ? this : r; }
    @Override public io.netty.buffer.ByteBuf writeBytes(io.netty.buffer.ByteBuf a0, int a1) { io.netty.buffer.ByteBuf r = parent.writeBytes(a0, a1); return r == parent ? this : r; }
    @Override public int writeBytes(java.io.InputStream a0, int a1) throws java.io.IOException { return parent.writeBytes(a0, a1); }
    @Override public io.netty.buffer.ByteBuf writeBytes(byte[] a0) { io.netty.buffer.ByteBuf r = parent.writeBytes(a0); return r == parent ? this : r; }
    @Override public io.netty.buffer.ByteBuf writeBytes(byte[] a0, int a1, int a2) { io.netty.buffer.ByteBuf r = parent.writeBytes(a0, a1, a2); return r == parent ? this : r; }
    @Override public io.netty.buffer.ByteBuf writeBytes(java.nio.ByteBuffer a0) { io.netty.buffer.ByteBuf r = parent.writeBytes(a0); return r == parent ? this : r; }
    @Override public int writeBytes(java.nio.channels.ScatteringByteChannel a0, int a1) throws java.io.IOException { return parent.writeBytes(a0, a1); }
    @Override public io.netty.buffer.ByteBuf writeBytes(io.netty.buffer.ByteBuf a0) { io.netty.buffer.ByteBuf r = parent.writeBytes(a0); return r == parent ? this : r; }
    @Override public int writeBytes(java.nio.channels.FileChannel a0, long a1, int a2) throws java.io.IOException { return parent.writeBytes(a0, a1, a2); }
    @Override public io.netty.buffer.ByteBuf order(java.nio.ByteOrder a0) { io.netty.buffer.ByteBuf r = parent.order(a0); return r == parent ? this : r; }
    @Override public java.nio.ByteOrder order() { return parent.order(); }
    @Override public boolean isWritable(int a0) { return parent.isWritable(a0); }
    @Override public boolean isWritable() { return parent.isWritable(); }
    @Override public int readUnsignedShort() { return parent.readUnsignedShort(); }
    @Override public io.netty.buffer.ByteBuf writeChar(int a0) { io.netty.buffer.ByteBuf r = parent.writeChar(a0); return r == parent ? this : r; }
    @Override public char readChar() { return parent.readChar(); }
    @Override public io.netty.buffer.ByteBuf writeFloat(float a0) { io.netty.buffer.ByteBuf r = parent.writeFloat(a0); return r == parent ? this : r; }
    @Override public float readFloat() { return parent.readFloat(); }
    @Override public io.netty.buffer.ByteBuf writeDouble(double a0) { io.netty.buffer.ByteBuf r = parent.writeDouble(a0); return r == parent ? this : r; }
    @Override public double readDouble() { return parent.readDouble(); }
    @Override public io.netty.buffer.ByteBuf skipBytes(int a0) { io.netty.buffer.ByteBuf r = parent.skipBytes(a0); return r == parent ? this : r; }
    @Override public boolean readBoolean() { return parent.readBoolean(); }
    @Override public short readUnsignedByte() { return parent.readUnsignedByte(); }
    @Override public int getUnsignedShort(int a0) { return parent.getUnsignedShort(a0); }
    @Override public io.netty.buffer.ByteBuf writeBoolean(boolean a0) { io.netty.buffer.ByteBuf r = parent.writeBoolean(a0); return r == parent ? this : r; }
    @Override public boolean isReadable() { return parent.isReadable(); }
    @Override public boolean isReadable(int a0) { return parent.isReadable(a0); }
    @Override public io.netty.buffer.ByteBuf setIndex(int a0, int a1) { io.netty.buffer.ByteBuf r = parent.setIndex(a0, a1); return r == parent ? this : r; }
    @Override public io.netty.buffer.ByteBuf asReadOnly() { io.netty.buffer.ByteBuf r = parent.asReadOnly(); return r == parent ? this : r; }
    @Override public io.netty.buffer.ByteBufAllocator alloc() { return parent.alloc(); }
    @Override public int maxCapacity() { return parent.maxCapacity(); }
    @Override public io.netty.buffer.ByteBuf readerIndex(int a0) { io.netty.buffer.ByteBuf r = parent.readerIndex(a0); return r == parent ? this : r; }
    @Override public int readerIndex() { return parent.readerIndex(); }
    @Override public int writerIndex() { return parent.writerIndex(); }
    @Override public io.netty.buffer.ByteBuf writerIndex(int a0) { io.netty.buffer.ByteBuf r = parent.writerIndex(a0); return r == parent ? this : r; }
    @Override public int readableBytes() { return parent.readableBytes(); }
    @Override public int writableBytes() { return parent.writableBytes(); }
    @Override public int maxWritableBytes() { return parent.maxWritableBytes(); }
    @Override public io.netty.buffer.ByteBuf markReaderIndex() { io.netty.buffer.ByteBuf r = parent.markReaderIndex(); return r == parent ? this : r; }
    @Override public io.netty.buffer.ByteBuf resetReaderIndex() { io.netty.buffer.ByteBuf r = parent.resetReaderIndex(); return r == parent ? this : r; }
    @Override public io.netty.buffer.ByteBuf markWriterIndex() { io.netty.buffer.ByteBuf r = parent.markWriterIndex(); return r == parent ? this : r; }
    @Override public io.netty.buffer.ByteBuf resetWriterIndex() { io.netty.buffer.ByteBuf r = parent.resetWriterIndex(); return r == parent ? this : r; }
    @Override public io.netty.buffer.ByteBuf discardReadBytes() { io.netty.buffer.ByteBuf r = parent.discardReadBytes(); return r == parent ? this : r; }
    @Override public io.netty.buffer.ByteBuf discardSomeReadBytes() { io.netty.buffer.ByteBuf r = parent.discardSomeReadBytes(); return r == parent ? this : r; }
    @Override public int ensureWritable(int a0, boolean a1) { return parent.ensureWritable(a0, a1); }
    @Override public io.netty.buffer.ByteBuf ensureWritable(int a0) { io.netty.buffer.ByteBuf r = parent.ensureWritable(a0); return r == parent ? this : r; }
    @Override public short getUnsignedByte(int a0) { return parent.getUnsignedByte(a0); }
    @Override public short getShortLE(int a0) { return parent.getShortLE(a0); }
    @Override public int getUnsignedShortLE(int a0) { return parent.getUnsignedShortLE(a0); }
    @Override public int getMedium(int a0) { return parent.getMedium(a0); }
    @Override public int getMediumLE(int a0) { return parent.getMediumLE(a0); }
    @Override public int getUnsignedMedium(int a0) { return parent.getUnsignedMedium(a0); }
    @Override public int getUnsignedMediumLE(int a0) { return parent.getUnsignedMediumLE(a0); }
    @Override public int getIntLE(int a0) { return parent.getIntLE(a0); }
    @Override public long getUnsignedInt(int a0) { return parent.getUnsignedInt(a0); }
    @Override public long getUnsignedIntLE(int a0) { return parent.getUnsignedIntLE(a0); }
    @Override public long getLongLE(int a0) { return parent.getLongLE(a0); }
    @Override public java.lang.CharSequence getCharSequence(int a0, int a1, java.nio.charset.Charset a2) { return parent.getCharSequence(a0, a1, a2); }
    @Override public io.netty.buffer.ByteBuf setShortLE(int a0, int a1) { io.netty.buffer.ByteBuf r = parent.setShortLE(a0, a1); return r == parent ? this : r; }
    @Override public io.netty.buffer.ByteBuf setMedium(int a0, int a1) { io.netty.buffer.ByteBuf r = parent.setMedium(a0, a1); return r == parent ? this : r; }
    @Override public io.netty.buffer.ByteBuf setMediumLE(int a0, int a1) { io.netty.buffer.ByteBuf r = parent.setMediumLE(a0, a1); return r == parent ? this : r; }
    @Override public io.netty.buffer.ByteBuf setIntLE(int a0, int a1) { io.netty.buffer.ByteBuf r = parent.setIntLE(a0, a1); return r == parent ? this : r; }
    @Override public io.netty.buffer.ByteBuf setLongLE(int a0, long a1) { io.netty.buffer.ByteBuf r = parent.setLongLE(a0, a1); return r == parent ? this : r; }
    @Override public io.netty.buffer.ByteBuf setBytes(int a0, io.netty.buffer.ByteBuf a1, int a2, int a3) { io.netty.buffer.ByteBuf r = parent.setBytes(a0, a1, a2, a3); return r == parent ? this : r; }
    @Override public io.netty.buffer.ByteBuf setBytes(int a0, java.nio.ByteBuffer a1) { io.netty.buffer.ByteBuf r = parent.setBytes(a0, a1); return r == parent ? this : r; }
    @Override public io.netty.buffer.ByteBuf setBytes(int a0, byte[] a1, int a2, int a3) { io.netty.buffer.ByteBuf r = parent.setBytes(a0, a1, a2, a3); return r == parent ? this : r; }
    @Override public io.netty.buffer.ByteBuf setBytes(int a0, byte[] a1) { io.netty.buffer.ByteBuf r = parent.setBytes(a0, a1); return r == parent ? this : r; }
    @Override public io.netty.buffer.ByteBuf setBytes(int a0, io.netty.buffer.ByteBuf a1) { io.netty.buffer.ByteBuf r = parent.setBytes(a0, a1); return r == parent ? this : r; }
    @Override public io.netty.buffer.ByteBuf setBytes(int a0, io.netty.buffer.ByteBuf a1, int a2) { io.netty.buffer.ByteBuf r = parent.setBytes(a0, a1, a2); return r == parent ? this : r; }
    @Override public int setBytes(int a0, java.nio.channels.FileChannel a1, long a2, int a3) throws java.io.IOException { return parent.setBytes(a0, a1, a2, a3); }
    @Override public int setBytes(int a0, java.nio.channels.ScatteringByteChannel a1, int a2) throws java.io.IOException { return parent.setBytes(a0, a1, a2); }
    @Override public int setBytes(int a0, java.io.InputStream a1, int a2) throws java.io.IOException { return parent.setBytes(a0, a1, a2); }
    @Override public io.netty.buffer.ByteBuf setZero(int a0, int a1) { io.netty.buffer.ByteBuf r = parent.setZero(a0, a1); return r == parent ? this : r; }
    @Override public int setCharSequence(int a0, java.lang.CharSequence a1, java.nio.charset.Charset a2) { return parent.setCharSequence(a0, a1, a2); }
    @Override public short readShortLE() { return parent.readShortLE(); }
    @Override public int readUnsignedShortLE() { return parent.readUnsignedShortLE(); }
    @Override public int readMedium() { return parent.readMedium(); }
    @Override public int readMediumLE() { return parent.readMediumLE(); }
    @Override public int readUnsignedMedium() { return parent.readUnsignedMedium(); }
    @Override public int readUnsignedMediumLE() { return parent.readUnsignedMediumLE(); }
    @Override public int readIntLE() { return parent.readIntLE(); }
    @Override public long readUnsignedInt() { return parent.readUnsignedInt(); }
    @Override public long readUnsignedIntLE() { return parent.readUnsignedIntLE(); }
    @Override public long readLongLE() { return parent.readLongLE(); }
    @Override public io.netty.buffer.ByteBuf readSlice(int a0) { io.netty.buffer.ByteBuf r = parent.readSlice(a0); return r == parent ? this : r; }
    @Override public io.netty.buffer.ByteBuf readRetainedSlice(int a0) { io.netty.buffer.ByteBuf r = parent.readRetainedSlice(a0); return r == parent ? this : r; }
    @Override public java.lang.CharSequence readCharSequence(int a0, java.nio.charset.Charset a1) { return parent.readCharSequence(a0, a1); }
    @Override public io.netty.buffer.ByteBuf writeShortLE(int a0) { io.netty.buffer.ByteBuf r = parent.writeShortLE(a0); return r == parent ? this : r; }
    @Override public io.netty.buffer.ByteBuf writeMedium(int a0) { io.netty.buffer.ByteBuf r = parent.writeMedium(a0); return r == parent ? this : r; }
    @Override public io.netty.buffer.ByteBuf writeMediumLE(int a0) { io.netty.buffer.ByteBuf r = parent.writeMediumLE(a0); return r == parent ? this : r; }
    @Override public io.netty.buffer.ByteBuf writeIntLE(int a0) { io.netty.buffer.ByteBuf r = parent.writeIntLE(a0); return r == parent ? this : r; }
    @Override public io.netty.buffer.ByteBuf writeLongLE(long a0) { io.netty.buffer.ByteBuf r = parent.writeLongLE(a0); return r == parent ? this : r; }
    @Override public io.netty.buffer.ByteBuf writeZero(int a0) { io.netty.buffer.ByteBuf r = parent.writeZero(a0); return r == parent ? this : r; }
    @Override public int writeCharSequence(java.lang.CharSequence a0, java.nio.charset.Charset a1) { return parent.writeCharSequence(a0, a1); }
    @Override public int bytesBefore(byte a0) { return parent.bytesBefore(a0); }
    @Override public int bytesBefore(int a0, byte a1) { return parent.bytesBefore(a0, a1); }
    @Override public int bytesBefore(int a0, int a1, byte a2) { return parent.bytesBefore(a0, a1, a2); }
    @Override public int forEachByte(int a0, int a1, io.netty.util.ByteProcessor a2) { return parent.forEachByte(a0, a1, a2); }
    @Override public int forEachByte(io.netty.util.ByteProcessor a0) { return parent.forEachByte(a0); }
    @Override public int forEachByteDesc(io.netty.util.ByteProcessor a0) { return parent.forEachByteDesc(a0); }
    @Override public int forEachByteDesc(int a0, int a1, io.netty.util.ByteProcessor a2) { return parent.forEachByteDesc(a0, a1, a2); }
    @Override public io.netty.buffer.ByteBuf retainedSlice(int a0, int a1) { io.netty.buffer.ByteBuf r = parent.retainedSlice(a0, a1); return r == parent ? this : r; }
    @Override public io.netty.buffer.ByteBuf retainedSlice() { io.netty.buffer.ByteBuf r = parent.retainedSlice(); return r == parent ? this : r; }
    @Override public io.netty.buffer.ByteBuf retainedDuplicate() { io.netty.buffer.ByteBuf r = parent.retainedDuplicate(); return r == parent ? this : r; }
    @Override public int nioBufferCount() { return parent.nioBufferCount(); }
    @Override public java.nio.ByteBuffer nioBuffer(int a0, int a1) { return parent.nioBuffer(a0, a1); }
    @Override public java.nio.ByteBuffer nioBuffer() { return parent.nioBuffer(); }
    @Override public java.nio.ByteBuffer internalNioBuffer(int a0, int a1) { return parent.internalNioBuffer(a0, a1); }
    @Override public java.nio.ByteBuffer[] nioBuffers(int a0, int a1) { return parent.nioBuffers(a0, a1); }
    @Override public java.nio.ByteBuffer[] nioBuffers() { return parent.nioBuffers(); }
    @Override public boolean hasMemoryAddress() { return parent.hasMemoryAddress(); }
    @Override public long memoryAddress() { return parent.memoryAddress(); }
    @Override public io.netty.buffer.ByteBuf retain() { io.netty.buffer.ByteBuf r = parent.retain(); return r == parent ? this : r; }
    @Override public io.netty.buffer.ByteBuf retain(int a0) { io.netty.buffer.ByteBuf r = parent.retain(a0); return r == parent ? this : r; }
    @Override public io.netty.buffer.ByteBuf touch(java.lang.Object a0) { io.netty.buffer.ByteBuf r = parent.touch(a0); return r == parent ? this : r; }
    @Override public io.netty.buffer.ByteBuf touch() { io.netty.buffer.ByteBuf r = parent.touch(); return r == parent ? this : r; }
    @Override public boolean release(int a0) { return parent.release(a0); }
    @Override public boolean release() { return parent.release(); }
    @Override public int refCnt() { return parent.refCnt(); }
}
