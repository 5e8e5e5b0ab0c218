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
        // Throws IllegalArgumentException and checks only the character count, where the game
        // throws netty's EncoderException and also rejects an encoded length over three times the
        // limit.
        if (s.length() > max) throw new IllegalArgumentException("String too big (was " + s.length() + " characters, max " + max + ")");
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        method_10804(bytes.length);
        parent.writeBytes(bytes);
        return this;
    }

    public String method_19772() { return method_10800(32767); }

    public String method_10800(int max) {
        int length = method_10816();
        // Throws IllegalStateException where the game throws netty's DecoderException. Too few
        // readable bytes fail later in readBytes, not in a check of their own as in the game.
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
        // Throws IllegalStateException here, where the game throws netty's DecoderException.
        if (length < 0 || length > max) throw new IllegalStateException("ByteArray with size " + length + " is bigger than allowed " + max);
        byte[] data = new byte[length];
        parent.readBytes(data);
        return data;
    }

    public class_2540 method_10794(class_2520 nbt) {
        // A null element fails here at its type call, where the game writes an end tag for null.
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
        // Only the style's colour goes on the wire, as its ordinal in class_124, so other style
        // settings are lost and both ends need the same constant order; the game sends the whole
        // style.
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

    @Override public boolean equals(java.lang.Object obj) { return parent.equals(obj); }
    @Override public java.lang.String toString(int index, int length, java.nio.charset.Charset charset) { return parent.toString(index, length, charset); }
    @Override public java.lang.String toString(java.nio.charset.Charset charset) { return parent.toString(charset); }
    @Override public java.lang.String toString() { return parent.toString(); }
    @Override public int hashCode() { return parent.hashCode(); }
    @Override public int compareTo(io.netty.buffer.ByteBuf buffer) { return parent.compareTo(buffer); }
    @Override public int indexOf(int fromIndex, int toIndex, byte value) { return parent.indexOf(fromIndex, toIndex, value); }
    @Override public boolean getBoolean(int index) { return parent.getBoolean(index); }
    @Override public byte getByte(int index) { return parent.getByte(index); }
    @Override public short getShort(int index) { return parent.getShort(index); }
    @Override public char getChar(int index) { return parent.getChar(index); }
    @Override public int getInt(int index) { return parent.getInt(index); }
    @Override public long getLong(int index) { return parent.getLong(index); }
    @Override public float getFloat(int index) { return parent.getFloat(index); }
    @Override public double getDouble(int index) { return parent.getDouble(index); }
    @Override public io.netty.buffer.ByteBuf clear() { io.netty.buffer.ByteBuf r = parent.clear(); return r == parent ? this : r; }
    @Override public io.netty.buffer.ByteBuf getBytes(int index, byte[] dst) { io.netty.buffer.ByteBuf r = parent.getBytes(index, dst); return r == parent ? this : r; }
    @Override public io.netty.buffer.ByteBuf getBytes(int index, byte[] dst, int dstIndex, int length) { io.netty.buffer.ByteBuf r = parent.getBytes(index, dst, dstIndex, length); return r == parent ? this : r; }
    @Override public io.netty.buffer.ByteBuf getBytes(int index, java.nio.ByteBuffer dst) { io.netty.buffer.ByteBuf r = parent.getBytes(index, dst); return r == parent ? this : r; }
    @Override public io.netty.buffer.ByteBuf getBytes(int index, java.io.OutputStream out, int length) throws java.io.IOException { io.netty.buffer.ByteBuf r = parent.getBytes(index, out, length); return r == parent ? this : r; }
    @Override public int getBytes(int index, java.nio.channels.FileChannel out, long position, int length) throws java.io.IOException { return parent.getBytes(index, out, position, length); }
    @Override public io.netty.buffer.ByteBuf getBytes(int index, io.netty.buffer.ByteBuf dst) { io.netty.buffer.ByteBuf r = parent.getBytes(index, dst); return r == parent ? this : r; }
    @Override public io.netty.buffer.ByteBuf getBytes(int index, io.netty.buffer.ByteBuf dst, int length) { io.netty.buffer.ByteBuf r = parent.getBytes(index, dst, length); return r == parent ? this : r; }
    @Override public int getBytes(int index, java.nio.channels.GatheringByteChannel out, int length) throws java.io.IOException { return parent.getBytes(index, out, length); }
    @Override public io.netty.buffer.ByteBuf getBytes(int index, io.netty.buffer.ByteBuf dst, int dstIndex, int length) { io.netty.buffer.ByteBuf r = parent.getBytes(index, dst, dstIndex, length); return r == parent ? this : r; }
    @Override public io.netty.buffer.ByteBuf copy() { io.netty.buffer.ByteBuf r = parent.copy(); return r == parent ? this : r; }
    @Override public io.netty.buffer.ByteBuf copy(int index, int length) { io.netty.buffer.ByteBuf r = parent.copy(index, length); return r == parent ? this : r; }
    @Override public boolean isDirect() { return parent.isDirect(); }
    @Override public boolean hasArray() { return parent.hasArray(); }
    @Override public byte[] array() { return parent.array(); }
    @Override public int arrayOffset() { return parent.arrayOffset(); }
    @Override public io.netty.buffer.ByteBuf writeInt(int value) { io.netty.buffer.ByteBuf r = parent.writeInt(value); return r == parent ? this : r; }
    @Override public int readInt() { return parent.readInt(); }
    @Override public io.netty.buffer.ByteBuf setBoolean(int index, boolean value) { io.netty.buffer.ByteBuf r = parent.setBoolean(index, value); return r == parent ? this : r; }
    @Override public io.netty.buffer.ByteBuf setByte(int index, int value) { io.netty.buffer.ByteBuf r = parent.setByte(index, value); return r == parent ? this : r; }
    @Override public io.netty.buffer.ByteBuf setChar(int index, int value) { io.netty.buffer.ByteBuf r = parent.setChar(index, value); return r == parent ? this : r; }
    @Override public io.netty.buffer.ByteBuf setShort(int index, int value) { io.netty.buffer.ByteBuf r = parent.setShort(index, value); return r == parent ? this : r; }
    @Override public io.netty.buffer.ByteBuf setInt(int index, int value) { io.netty.buffer.ByteBuf r = parent.setInt(index, value); return r == parent ? this : r; }
    @Override public io.netty.buffer.ByteBuf setLong(int index, long value) { io.netty.buffer.ByteBuf r = parent.setLong(index, value); return r == parent ? this : r; }
    @Override public io.netty.buffer.ByteBuf setFloat(int index, float value) { io.netty.buffer.ByteBuf r = parent.setFloat(index, value); return r == parent ? this : r; }
    @Override public io.netty.buffer.ByteBuf setDouble(int index, double value) { io.netty.buffer.ByteBuf r = parent.setDouble(index, value); return r == parent ? this : r; }
    @Override public io.netty.buffer.ByteBuf unwrap() { return parent; }
    @Override public int capacity() { return parent.capacity(); }
    @Override public io.netty.buffer.ByteBuf capacity(int newCapacity) { io.netty.buffer.ByteBuf r = parent.capacity(newCapacity); return r == parent ? this : r; }
    @Override public boolean isReadOnly() { return parent.isReadOnly(); }
    @Override public io.netty.buffer.ByteBuf slice() { io.netty.buffer.ByteBuf r = parent.slice(); return r == parent ? this : r; }
    @Override public io.netty.buffer.ByteBuf slice(int index, int length) { io.netty.buffer.ByteBuf r = parent.slice(index, length); return r == parent ? this : r; }
    @Override public io.netty.buffer.ByteBuf duplicate() { io.netty.buffer.ByteBuf r = parent.duplicate(); return r == parent ? this : r; }
    @Override public long readLong() { return parent.readLong(); }
    @Override public byte readByte() { return parent.readByte(); }
    @Override public short readShort() { return parent.readShort(); }
    @Override public io.netty.buffer.ByteBuf writeLong(long value) { io.netty.buffer.ByteBuf r = parent.writeLong(value); return r == parent ? this : r; }
    @Override public io.netty.buffer.ByteBuf writeByte(int value) { io.netty.buffer.ByteBuf r = parent.writeByte(value); return r == parent ? this : r; }
    @Override public io.netty.buffer.ByteBuf writeShort(int value) { io.netty.buffer.ByteBuf r = parent.writeShort(value); return r == parent ? this : r; }
    @Override public io.netty.buffer.ByteBuf readBytes(int length) { io.netty.buffer.ByteBuf r = parent.readBytes(length); return r == parent ? this : r; }
    @Override public io.netty.buffer.ByteBuf readBytes(byte[] dst) { io.netty.buffer.ByteBuf r = parent.readBytes(dst); return r == parent ? this : r; }
    @Override public io.netty.buffer.ByteBuf readBytes(java.nio.ByteBuffer dst) { io.netty.buffer.ByteBuf r = parent.readBytes(dst); return r == parent ? this : r; }
    @Override public io.netty.buffer.ByteBuf readBytes(byte[] dst, int dstIndex, int length) { io.netty.buffer.ByteBuf r = parent.readBytes(dst, dstIndex, length); return r == parent ? this : r; }
    @Override public io.netty.buffer.ByteBuf readBytes(io.netty.buffer.ByteBuf dst, int dstIndex, int length) { io.netty.buffer.ByteBuf r = parent.readBytes(dst, dstIndex, length); return r == parent ? this : r; }
    @Override public io.netty.buffer.ByteBuf readBytes(io.netty.buffer.ByteBuf dst) { io.netty.buffer.ByteBuf r = parent.readBytes(dst); return r == parent ? this : r; }
    @Override public io.netty.buffer.ByteBuf readBytes(io.netty.buffer.ByteBuf dst, int length) { io.netty.buffer.ByteBuf r = parent.readBytes(dst, length); return r == parent ? this : r; }
    @Override public int readBytes(java.nio.channels.FileChannel out, long position, int length) throws java.io.IOException { return parent.readBytes(out, position, length); }
    @Override public int readBytes(java.nio.channels.GatheringByteChannel out, int length) throws java.io.IOException { return parent.readBytes(out, length); }
    @Override public io.netty.buffer.ByteBuf readBytes(java.io.OutputStream out, int length) throws java.io.IOException { io.netty.buffer.ByteBuf r = parent.readBytes(out, length); return r == parent ? this : r; }
    @Override public io.netty.buffer.ByteBuf writeBytes(io.netty.buffer.ByteBuf src, int srcIndex, int length) { io.netty.buffer.ByteBuf r = parent.writeBytes(src, srcIndex, length); return r == parent ? this : r; }
    @Override public io.netty.buffer.ByteBuf writeBytes(io.netty.buffer.ByteBuf src, int length) { io.netty.buffer.ByteBuf r = parent.writeBytes(src, length); return r == parent ? this : r; }
    @Override public int writeBytes(java.io.InputStream in, int length) throws java.io.IOException { return parent.writeBytes(in, length); }
    @Override public io.netty.buffer.ByteBuf writeBytes(byte[] src) { io.netty.buffer.ByteBuf r = parent.writeBytes(src); return r == parent ? this : r; }
    @Override public io.netty.buffer.ByteBuf writeBytes(byte[] src, int srcIndex, int length) { io.netty.buffer.ByteBuf r = parent.writeBytes(src, srcIndex, length); return r == parent ? this : r; }
    @Override public io.netty.buffer.ByteBuf writeBytes(java.nio.ByteBuffer src) { io.netty.buffer.ByteBuf r = parent.writeBytes(src); return r == parent ? this : r; }
    @Override public int writeBytes(java.nio.channels.ScatteringByteChannel in, int length) throws java.io.IOException { return parent.writeBytes(in, length); }
    @Override public io.netty.buffer.ByteBuf writeBytes(io.netty.buffer.ByteBuf src) { io.netty.buffer.ByteBuf r = parent.writeBytes(src); return r == parent ? this : r; }
    @Override public int writeBytes(java.nio.channels.FileChannel in, long position, int length) throws java.io.IOException { return parent.writeBytes(in, position, length); }
    @Override public io.netty.buffer.ByteBuf order(java.nio.ByteOrder endianness) { io.netty.buffer.ByteBuf r = parent.order(endianness); return r == parent ? this : r; }
    @Override public java.nio.ByteOrder order() { return parent.order(); }
    @Override public boolean isWritable(int size) { return parent.isWritable(size); }
    @Override public boolean isWritable() { return parent.isWritable(); }
    @Override public int readUnsignedShort() { return parent.readUnsignedShort(); }
    @Override public io.netty.buffer.ByteBuf writeChar(int value) { io.netty.buffer.ByteBuf r = parent.writeChar(value); return r == parent ? this : r; }
    @Override public char readChar() { return parent.readChar(); }
    @Override public io.netty.buffer.ByteBuf writeFloat(float value) { io.netty.buffer.ByteBuf r = parent.writeFloat(value); return r == parent ? this : r; }
    @Override public float readFloat() { return parent.readFloat(); }
    @Override public io.netty.buffer.ByteBuf writeDouble(double value) { io.netty.buffer.ByteBuf r = parent.writeDouble(value); return r == parent ? this : r; }
    @Override public double readDouble() { return parent.readDouble(); }
    @Override public io.netty.buffer.ByteBuf skipBytes(int length) { io.netty.buffer.ByteBuf r = parent.skipBytes(length); return r == parent ? this : r; }
    @Override public boolean readBoolean() { return parent.readBoolean(); }
    @Override public short readUnsignedByte() { return parent.readUnsignedByte(); }
    @Override public int getUnsignedShort(int index) { return parent.getUnsignedShort(index); }
    @Override public io.netty.buffer.ByteBuf writeBoolean(boolean value) { io.netty.buffer.ByteBuf r = parent.writeBoolean(value); return r == parent ? this : r; }
    @Override public boolean isReadable() { return parent.isReadable(); }
    @Override public boolean isReadable(int size) { return parent.isReadable(size); }
    @Override public io.netty.buffer.ByteBuf setIndex(int readerIndex, int writerIndex) { io.netty.buffer.ByteBuf r = parent.setIndex(readerIndex, writerIndex); return r == parent ? this : r; }
    @Override public io.netty.buffer.ByteBuf asReadOnly() { io.netty.buffer.ByteBuf r = parent.asReadOnly(); return r == parent ? this : r; }
    @Override public io.netty.buffer.ByteBufAllocator alloc() { return parent.alloc(); }
    @Override public int maxCapacity() { return parent.maxCapacity(); }
    @Override public io.netty.buffer.ByteBuf readerIndex(int readerIndex) { io.netty.buffer.ByteBuf r = parent.readerIndex(readerIndex); return r == parent ? this : r; }
    @Override public int readerIndex() { return parent.readerIndex(); }
    @Override public int writerIndex() { return parent.writerIndex(); }
    @Override public io.netty.buffer.ByteBuf writerIndex(int writerIndex) { io.netty.buffer.ByteBuf r = parent.writerIndex(writerIndex); return r == parent ? this : r; }
    @Override public int readableBytes() { return parent.readableBytes(); }
    @Override public int writableBytes() { return parent.writableBytes(); }
    @Override public int maxWritableBytes() { return parent.maxWritableBytes(); }
    @Override public io.netty.buffer.ByteBuf markReaderIndex() { io.netty.buffer.ByteBuf r = parent.markReaderIndex(); return r == parent ? this : r; }
    @Override public io.netty.buffer.ByteBuf resetReaderIndex() { io.netty.buffer.ByteBuf r = parent.resetReaderIndex(); return r == parent ? this : r; }
    @Override public io.netty.buffer.ByteBuf markWriterIndex() { io.netty.buffer.ByteBuf r = parent.markWriterIndex(); return r == parent ? this : r; }
    @Override public io.netty.buffer.ByteBuf resetWriterIndex() { io.netty.buffer.ByteBuf r = parent.resetWriterIndex(); return r == parent ? this : r; }
    @Override public io.netty.buffer.ByteBuf discardReadBytes() { io.netty.buffer.ByteBuf r = parent.discardReadBytes(); return r == parent ? this : r; }
    @Override public io.netty.buffer.ByteBuf discardSomeReadBytes() { io.netty.buffer.ByteBuf r = parent.discardSomeReadBytes(); return r == parent ? this : r; }
    @Override public int ensureWritable(int minWritableBytes, boolean force) { return parent.ensureWritable(minWritableBytes, force); }
    @Override public io.netty.buffer.ByteBuf ensureWritable(int minWritableBytes) { io.netty.buffer.ByteBuf r = parent.ensureWritable(minWritableBytes); return r == parent ? this : r; }
    @Override public short getUnsignedByte(int index) { return parent.getUnsignedByte(index); }
    @Override public short getShortLE(int index) { return parent.getShortLE(index); }
    @Override public int getUnsignedShortLE(int index) { return parent.getUnsignedShortLE(index); }
    @Override public int getMedium(int index) { return parent.getMedium(index); }
    @Override public int getMediumLE(int index) { return parent.getMediumLE(index); }
    @Override public int getUnsignedMedium(int index) { return parent.getUnsignedMedium(index); }
    @Override public int getUnsignedMediumLE(int index) { return parent.getUnsignedMediumLE(index); }
    @Override public int getIntLE(int index) { return parent.getIntLE(index); }
    @Override public long getUnsignedInt(int index) { return parent.getUnsignedInt(index); }
    @Override public long getUnsignedIntLE(int index) { return parent.getUnsignedIntLE(index); }
    @Override public long getLongLE(int index) { return parent.getLongLE(index); }
    @Override public java.lang.CharSequence getCharSequence(int index, int length, java.nio.charset.Charset charset) { return parent.getCharSequence(index, length, charset); }
    @Override public io.netty.buffer.ByteBuf setShortLE(int index, int value) { io.netty.buffer.ByteBuf r = parent.setShortLE(index, value); return r == parent ? this : r; }
    @Override public io.netty.buffer.ByteBuf setMedium(int index, int value) { io.netty.buffer.ByteBuf r = parent.setMedium(index, value); return r == parent ? this : r; }
    @Override public io.netty.buffer.ByteBuf setMediumLE(int index, int value) { io.netty.buffer.ByteBuf r = parent.setMediumLE(index, value); return r == parent ? this : r; }
    @Override public io.netty.buffer.ByteBuf setIntLE(int index, int value) { io.netty.buffer.ByteBuf r = parent.setIntLE(index, value); return r == parent ? this : r; }
    @Override public io.netty.buffer.ByteBuf setLongLE(int index, long value) { io.netty.buffer.ByteBuf r = parent.setLongLE(index, value); return r == parent ? this : r; }
    @Override public io.netty.buffer.ByteBuf setBytes(int index, io.netty.buffer.ByteBuf src, int srcIndex, int length) { io.netty.buffer.ByteBuf r = parent.setBytes(index, src, srcIndex, length); return r == parent ? this : r; }
    @Override public io.netty.buffer.ByteBuf setBytes(int index, java.nio.ByteBuffer src) { io.netty.buffer.ByteBuf r = parent.setBytes(index, src); return r == parent ? this : r; }
    @Override public io.netty.buffer.ByteBuf setBytes(int index, byte[] src, int srcIndex, int length) { io.netty.buffer.ByteBuf r = parent.setBytes(index, src, srcIndex, length); return r == parent ? this : r; }
    @Override public io.netty.buffer.ByteBuf setBytes(int index, byte[] src) { io.netty.buffer.ByteBuf r = parent.setBytes(index, src); return r == parent ? this : r; }
    @Override public io.netty.buffer.ByteBuf setBytes(int index, io.netty.buffer.ByteBuf src) { io.netty.buffer.ByteBuf r = parent.setBytes(index, src); return r == parent ? this : r; }
    @Override public io.netty.buffer.ByteBuf setBytes(int index, io.netty.buffer.ByteBuf src, int length) { io.netty.buffer.ByteBuf r = parent.setBytes(index, src, length); return r == parent ? this : r; }
    @Override public int setBytes(int index, java.nio.channels.FileChannel in, long position, int length) throws java.io.IOException { return parent.setBytes(index, in, position, length); }
    @Override public int setBytes(int index, java.nio.channels.ScatteringByteChannel in, int length) throws java.io.IOException { return parent.setBytes(index, in, length); }
    @Override public int setBytes(int index, java.io.InputStream in, int length) throws java.io.IOException { return parent.setBytes(index, in, length); }
    @Override public io.netty.buffer.ByteBuf setZero(int index, int length) { io.netty.buffer.ByteBuf r = parent.setZero(index, length); return r == parent ? this : r; }
    @Override public int setCharSequence(int index, java.lang.CharSequence sequence, java.nio.charset.Charset charset) { return parent.setCharSequence(index, sequence, charset); }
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
    @Override public io.netty.buffer.ByteBuf readSlice(int length) { io.netty.buffer.ByteBuf r = parent.readSlice(length); return r == parent ? this : r; }
    @Override public io.netty.buffer.ByteBuf readRetainedSlice(int length) { io.netty.buffer.ByteBuf r = parent.readRetainedSlice(length); return r == parent ? this : r; }
    @Override public java.lang.CharSequence readCharSequence(int length, java.nio.charset.Charset charset) { return parent.readCharSequence(length, charset); }
    @Override public io.netty.buffer.ByteBuf writeShortLE(int value) { io.netty.buffer.ByteBuf r = parent.writeShortLE(value); return r == parent ? this : r; }
    @Override public io.netty.buffer.ByteBuf writeMedium(int value) { io.netty.buffer.ByteBuf r = parent.writeMedium(value); return r == parent ? this : r; }
    @Override public io.netty.buffer.ByteBuf writeMediumLE(int value) { io.netty.buffer.ByteBuf r = parent.writeMediumLE(value); return r == parent ? this : r; }
    @Override public io.netty.buffer.ByteBuf writeIntLE(int value) { io.netty.buffer.ByteBuf r = parent.writeIntLE(value); return r == parent ? this : r; }
    @Override public io.netty.buffer.ByteBuf writeLongLE(long value) { io.netty.buffer.ByteBuf r = parent.writeLongLE(value); return r == parent ? this : r; }
    @Override public io.netty.buffer.ByteBuf writeZero(int length) { io.netty.buffer.ByteBuf r = parent.writeZero(length); return r == parent ? this : r; }
    @Override public int writeCharSequence(java.lang.CharSequence sequence, java.nio.charset.Charset charset) { return parent.writeCharSequence(sequence, charset); }
    @Override public int bytesBefore(byte value) { return parent.bytesBefore(value); }
    @Override public int bytesBefore(int length, byte value) { return parent.bytesBefore(length, value); }
    @Override public int bytesBefore(int index, int length, byte value) { return parent.bytesBefore(index, length, value); }
    @Override public int forEachByte(int index, int length, io.netty.util.ByteProcessor processor) { return parent.forEachByte(index, length, processor); }
    @Override public int forEachByte(io.netty.util.ByteProcessor processor) { return parent.forEachByte(processor); }
    @Override public int forEachByteDesc(io.netty.util.ByteProcessor processor) { return parent.forEachByteDesc(processor); }
    @Override public int forEachByteDesc(int index, int length, io.netty.util.ByteProcessor processor) { return parent.forEachByteDesc(index, length, processor); }
    @Override public io.netty.buffer.ByteBuf retainedSlice(int index, int length) { io.netty.buffer.ByteBuf r = parent.retainedSlice(index, length); return r == parent ? this : r; }
    @Override public io.netty.buffer.ByteBuf retainedSlice() { io.netty.buffer.ByteBuf r = parent.retainedSlice(); return r == parent ? this : r; }
    @Override public io.netty.buffer.ByteBuf retainedDuplicate() { io.netty.buffer.ByteBuf r = parent.retainedDuplicate(); return r == parent ? this : r; }
    @Override public int nioBufferCount() { return parent.nioBufferCount(); }
    @Override public java.nio.ByteBuffer nioBuffer(int index, int length) { return parent.nioBuffer(index, length); }
    @Override public java.nio.ByteBuffer nioBuffer() { return parent.nioBuffer(); }
    @Override public java.nio.ByteBuffer internalNioBuffer(int index, int length) { return parent.internalNioBuffer(index, length); }
    @Override public java.nio.ByteBuffer[] nioBuffers(int index, int length) { return parent.nioBuffers(index, length); }
    @Override public java.nio.ByteBuffer[] nioBuffers() { return parent.nioBuffers(); }
    @Override public boolean hasMemoryAddress() { return parent.hasMemoryAddress(); }
    @Override public long memoryAddress() { return parent.memoryAddress(); }
    @Override public io.netty.buffer.ByteBuf retain() { io.netty.buffer.ByteBuf r = parent.retain(); return r == parent ? this : r; }
    @Override public io.netty.buffer.ByteBuf retain(int increment) { io.netty.buffer.ByteBuf r = parent.retain(increment); return r == parent ? this : r; }
    @Override public io.netty.buffer.ByteBuf touch(java.lang.Object hint) { io.netty.buffer.ByteBuf r = parent.touch(hint); return r == parent ? this : r; }
    @Override public io.netty.buffer.ByteBuf touch() { io.netty.buffer.ByteBuf r = parent.touch(); return r == parent ? this : r; }
    @Override public boolean release(int decrement) { return parent.release(decrement); }
    @Override public boolean release() { return parent.release(); }
    @Override public int refCnt() { return parent.refCnt(); }
}
