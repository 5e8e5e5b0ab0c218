package com.ralnobex.hindsight.compat;

import java.util.Optional;

import net.minecraft.class_12099;
import net.minecraft.class_1923;
import net.minecraft.class_1937;
import net.minecraft.class_2168;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2680;
import net.minecraft.class_2769;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

/**
 * Version-sensitive Minecraft helpers.
 */
public final class Mc {
    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private Mc() {}

    /** Resource-location id of the level's dimension, e.g. {@code minecraft:overworld}. */
    public static String dimensionId(class_1937 level) {
        return level.method_27983().method_29177().toString();
    }

    /** The packed {@code long} key of a chunk position. */
    public static long chunkKey(int chunkX, int chunkZ) {
        return class_1923.method_8331(chunkX, chunkZ);
    }

    public static long chunkKey(class_1923 pos) {
        return pos.method_8324();
    }

    public static int minY(class_1937 level) {
        return level.method_31607();
    }

    public static int maxY(class_1937 level) {
        return level.method_31600();
    }

    /** True when {@code source} has the gamemaster command permission. */
    public static boolean isGamemaster(class_2168 source) {
        return source.method_75037().hasPermission(class_12099.field_63210);
    }

    /** Bare block id to block; empty for an unparsable or unknown id. */
    public static Optional<class_2248> block(String id) {
        class_2960 rl = class_2960.method_12829(id);
        // A null from parsing means the text is not a valid id; a well-formed id with no
        // registered block also yields empty.
        return rl == null ? Optional.empty() : class_7923.field_41175.method_17966(rl);
    }

    /**
     * Parses block-state ids of the shape {@code minecraft:stone} or
     * {@code minecraft:oak_stairs[facing=east,waterlogged=true]}. An unknown block
     * gives air; unknown properties and pairs without {@code =} are skipped.
     */
    public static class_2680 parseState(String text) {
        int bracket = text.indexOf('[');
        String id = bracket < 0 ? text : text.substring(0, bracket);
        Optional<class_2248> block = block(id);
        // The fallback keeps the result non-null, so callers always get a usable state.
        if (block.isEmpty()) return class_2246.field_10124.method_9564();

        class_2680 state = block.get().method_9564();
        // Without a closing bracket the whole property list is ignored, e.g.
        // "minecraft:oak_stairs[facing=east" gives plain oak stairs.
        if (bracket < 0 || !text.endsWith("]")) return state;

        // Takes the text between the brackets, e.g. "facing=east,waterlogged=true". Empty brackets
        // "[]" give one empty pair, and the '=' check skips it.
        for (String pair : text.substring(bracket + 1, text.length() - 1).split(",")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            // Each pair is applied to the state built so far, so a repeated key takes the later
            // value.
            class_2769<?> property = state.method_26204().method_9595().method_11663(pair.substring(0, eq));
            if (property != null) state = with(state, property, pair.substring(eq + 1));
        }
        return state;
    }

    /**
     * Binds the property's value type so the parsed value can be passed back to it. A value the
     * property rejects leaves the state unchanged.
     */
    private static <T extends Comparable<T>> class_2680 with(class_2680 state, class_2769<T> property, String value) {
        return property.method_11900(value)
                .<class_2680>map(v -> state.method_11657(property, v))
                .orElse(state);
    }
}
