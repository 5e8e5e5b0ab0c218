/*
 * Writes every entry of the dimension-type registry into a byte array: a count, then for each
 * entry its identifier as a string and its value encoded to NBT by the type's codec.
 */
package com.ralnobex.hindsight.core.replay;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.Map;

import net.minecraft.class_2378;
import net.minecraft.class_2509;
import net.minecraft.class_2520;
import net.minecraft.class_2540;
import net.minecraft.class_2874;
import net.minecraft.class_5321;
import net.minecraft.class_5455;
import net.minecraft.class_6903;
import net.minecraft.class_7924;

/**
 * Encodes every registered dimension type of a registry access with its codec.
 */
public final class Dimensions {
    private Dimensions() {}

    /** Length-prefixed {@code [id, codec-NBT]} pairs. */
    public static byte[] encode(class_5455 access) {
        // The buffer is released in the finally, so the bytes are copied into a plain array before
        // the method returns.
        class_2540 buf = new class_2540(Unpooled.buffer());
        try {
            class_2378<class_2874> registry = access.method_30530(class_7924.field_41241);
            class_6903<class_2520> ops = class_6903.method_46632(class_2509.field_11560, access);
            ArrayList<Map.Entry<class_5321<class_2874>, class_2874>> entries = new ArrayList<>(registry.method_29722());
            // The count and the loop both read the same copied list, so the prefix matches the
            // pairs that follow.
            buf.method_10804(entries.size());
            for (Map.Entry<class_5321<class_2874>, class_2874> entry : entries) {
                buf.method_10814(entry.getKey().method_29177().toString());
                buf.method_10794(class_2874.field_24757.encodeStart(ops, entry.getValue())
                        .getOrThrow());
            }
            byte[] data = new byte[buf.readableBytes()];
            buf.method_52979(data);
            return data;
        } finally {
            buf.release();
        }
    }
}
