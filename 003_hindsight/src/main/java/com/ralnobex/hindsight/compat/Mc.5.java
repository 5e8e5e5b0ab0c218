package com.ralnobex.hindsight.compat;

import java.util.Optional;
import java.util.Set;

import net.minecraft.class_12099;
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
 * Version-sensitive game calls, kept in one place so a game update changes only these helpers.
 */
public final class Mc {
    /**
     * Static helpers only; never instantiated.
     */
    private Mc() {}

    /**
     * The level's dimension id as text.
     */
    public static String dimensionId(class_1937 level) {
        return level.method_27983().method_29177().toString();
    }

    /**
     * Packs a chunk position into one key.
     */
    public static long chunkKey(int chunkX, int chunkZ) {
        // Both overloads must produce the same key for the same chunk, so keys from either can
        // share one map.
        return class_1923.method_8331(chunkX, chunkZ);
    }

    /**
     * Packs a chunk position into one key.
     */
    public static long chunkKey(class_1923 pos) {
        return pos.method_8324();
    }

    /**
     * The lowest block y the level can hold.
     */
    public static int minY(class_1937 level) {
        return level.method_31607();
    }

    /**
     * The level's upper block y bound.
     */
    public static int maxY(class_1937 level) {
        return level.method_31600();
    }

    /**
     * Whether this source has the gamemaster command permission.
     */
    public static boolean isGamemaster(class_2168 source) {
        return source.method_75037().hasPermission(class_12099.field_63210);
    }

    /**
     * Moves a player to a level and position.
     */
    public static void teleport(class_3222 player, class_3218 level, double x, double y, double z, float yaw, float pitch) {
        // Set.of() marks no coordinate or angle as relative, so all values are absolute.
        player.method_48105(level, x, y, z, Set.of(), yaw, pitch, true);
    }

    /**
     * How far the entity has accumulated a fall.
     */
    public static double fallDistance(class_1297 entity) {
        return entity.field_6017;
    }

    /**
     * Sets the entity's accumulated fall distance.
     */
    public static void setFallDistance(class_1297 entity, double distance) {
        entity.field_6017 = distance;
    }

    /**
     * Flags the entity's velocity as changed so it gets synced.
     */
    public static void syncMotion(class_1297 entity) {
        entity.field_6037 = true;
    }

    /**
     * The level's world spawn position.
     */
    public static class_2338 spawnPos(class_3218 level) {
        return level.method_74854().method_74897();
    }

    /**
     * Adds a chunk ticket with the given radius around the chunk, keeping that area loaded.
     */
    public static void holdChunks(class_3218 level, int chunkX, int chunkZ, int radius) {
        class_1923 chunk = new class_1923(chunkX, chunkZ);
        level.method_14178().method_66009(class_3230.field_54211, chunk, radius);
    }

    /**
     * Whether the chunk at these coordinates is loaded in the level.
     */
    public static boolean chunkLoaded(class_3218 level, int chunkX, int chunkZ) {
        // Null from the chunk source means not loaded.
        return level.method_14178().method_21730(chunkX, chunkZ) != null;
    }

    /**
     * Resolves a block id to a block, or empty when the id is malformed or not registered.
     */
    public static Optional<class_2248> block(String id) {
        class_2960 key = class_2960.method_12829(id);
        // A malformed id gives empty rather than an exception.
        if (key == null) return Optional.empty();
        return class_7923.field_41175.method_17966(key);
    }

    /**
     * Parses a block-state string as a block followed by an optional {@code [key=value,key=value]}
     * property list onto the block's default state, falling back to air when the block id is unknown.
     */
    public static class_2680 parseState(String text) {
        // "oak_log" gives the default state; "oak_log[axis=x]" sets axis. Text with '[' but no
        // closing ']' keeps only the id, and its properties are ignored.
        int bracket = text.indexOf('[');
        String id = bracket < 0 ? text : text.substring(0, bracket);
        Optional<class_2248> block = block(id);
        if (block.isEmpty()) return class_2246.field_10124.method_9564();

        class_2680 state = block.get().method_9564();
        if (bracket >= 0 && text.endsWith("]")) {
            // The substring drops both brackets before splitting into pairs.
            for (String pair : text.substring(bracket + 1, text.length() - 1).split(",")) {
                int eq = pair.indexOf('=');
                // Pairs without '=', unknown property names and values the property rejects are
                // all skipped, keeping the state built so far.
                if (eq < 0) continue;

                class_2769<?> property = state.method_26204().method_9595()
                    .method_11663(pair.substring(0, eq));
                if (property != null) state = with(state, property, pair.substring(eq + 1));
            }
        }
        return state;
    }

    /**
     * T ties the property to its parsed value; with a wildcard property the value could not be
     * passed to method_11657.
     */
    private static <T extends Comparable<T>> class_2680 with(class_2680 state, class_2769<T> property, String value) {
        return property.method_11900(value)
            .map(typed -> state.method_11657(property, typed))
            .orElse(state);
    }
}
