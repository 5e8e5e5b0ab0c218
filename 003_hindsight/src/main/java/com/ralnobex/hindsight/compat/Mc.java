package com.ralnobex.hindsight.compat;

import java.util.Optional;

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
 * Vanilla lookups kept in one place: dimension identifiers, chunk keys,
 * level bounds, block lookups, and the block-state string parser.
 */
public final class Mc {
    private Mc() {}

    public static String dimensionId(class_1937 level) { return level.method_27983().method_29177().toString(); }

    public static long chunkKey(int chunkX, int chunkZ) { return class_1923.method_8331(chunkX, chunkZ); }
    public static long chunkKey(class_1923 pos) { return pos.method_8324(); }

    public static int minY(class_1937 level) { return level.method_31607(); }
    public static int maxY(class_1937 level) { return level.method_31600() - 1; }

    /** The gamemaster-permission check (permission level 2). */
    public static boolean isGamemaster(class_2168 source) { return source.method_9259(2); }

    /** A block from its registry id, or Optional.empty() when unknown. */
    public static Optional<class_2248> block(String id) {
        class_2960 key = class_2960.method_12829(id);
        // An id that does not parse gives a null key, which becomes empty; the registry lookup
        // gives empty for an id it does not hold.
        return key == null ? Optional.empty() : class_7923.field_41175.method_17966(key);
    }

    /** Parse "ID" or "ID[k=v,...]" into a blockstate; an unknown block falls back to air, unknown properties are skipped. */
    public static class_2680 parseState(String text) {
        // Text with no '[' is taken whole as the block id.
        int bracket = text.indexOf('[');
        String id = bracket < 0 ? text : text.substring(0, bracket);
        Optional<class_2248> block = block(id);
        if (block.isEmpty()) return class_2246.field_10124.method_9564();
        class_2680 state = block.get().method_9564();
        // Properties apply only when the text also ends with ']'; "stone[facing=up" keeps the
        // default state.
        if (bracket >= 0 && text.endsWith("]")) {
            for (String pair : text.substring(bracket + 1, text.length() - 1).split(",")) {
                int eq = pair.indexOf('=');
                // A pair with no '=' is skipped, and a repeated key takes its last value because
                // pairs are applied in order.
                if (eq < 0) continue;
                class_2769<?> property = state.method_26204().method_9595().method_11663(pair.substring(0, eq));
                // A property name the block does not have is skipped.
                if (property != null) state = with(state, property, pair.substring(eq + 1));
            }
        }
        return state;
    }

    /**
     * The type parameter ties the parsed value to its property so it can be set; a value that does
     * not parse leaves the state unchanged.
     */
    private static <T extends Comparable<T>> class_2680 with(class_2680 state, class_2769<T> property, String value) {
        return property.method_11900(value).map(v -> state.method_11657(property, v)).orElse(state);
    }
}
