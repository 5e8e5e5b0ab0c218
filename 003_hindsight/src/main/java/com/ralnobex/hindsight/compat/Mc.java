package com.ralnobex.hindsight.compat;

import java.util.Comparator;
import java.util.Optional;

import net.minecraft.class_1297;
import net.minecraft.class_1923;
import net.minecraft.class_1937;
import net.minecraft.class_2168;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2769;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3230;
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

    /** Puts a player at a position in a level, facing the given direction. */
    public static void teleport(class_3222 player, class_3218 level, double x, double y, double z, float yaw, float pitch) {
        player.method_14251(level, x, y, z, yaw, pitch);
    }

    /** The distance a fall has gathered so far. */
    public static double fallDistance(class_1297 entity) {
        return entity.field_6017;
    }

    /** Sets the gathered fall; see fallDistance(). */
    public static void setFallDistance(class_1297 entity, double distance) {
        // The field is a float, so the double is narrowed.
        entity.field_6017 = (float) distance;
    }

    /** Marks an entity for motion sync after its velocity is set directly. */
    public static void syncMotion(class_1297 entity) {
        // Without this flag, a velocity set directly isn't sent out.
        entity.field_6037 = true;
    }

    /** The level's spawn position. */
    public static class_2338 spawnPos(class_3218 level) {
        return level.method_43126();
    }

    /** The chunk ticket used to keep chunks loaded, expiring after 60 ticks. */
    private static final class_3230<class_1923> HOLD = class_3230.method_20628("tghindsight_hold",
            Comparator.comparingLong(class_1923::method_8324), 60);

    /** Keeps the chunks within a radius of a chunk loaded with a ticket. */
    public static void holdChunks(class_3218 level, int chunkX, int chunkZ, int radius) {
        class_1923 pos = new class_1923(chunkX, chunkZ);
        // The chunk position is also the ticket's argument, so the held chunks are keyed by their
        // centre.
        level.method_14178().method_17297(HOLD, pos, radius, pos);
    }

    /** True once the chunk is loaded. */
    public static boolean chunkLoaded(class_3218 level, int chunkX, int chunkZ) {
        return level.method_14178().method_21730(chunkX, chunkZ) != null;
    }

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
