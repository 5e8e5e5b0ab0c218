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
 * Minecraft API calls that depend on the game version, in one place, so a
 * port only needs to rewrite this file.
 */
public final class Mc {
    /**
     * Holds only static helpers; never instantiated.
     */
    private Mc() {}

    /** A dimension's id as a string. */
    public static String dimensionId(class_1937 level) {
        return level.method_27983().method_29177().toString();
    }

    /** The 64-bit long that identifies a chunk column. */
    public static long chunkKey(int chunkX, int chunkZ) {
        return class_1923.method_8331(chunkX, chunkZ);
    }

    /** The same, from a chunk's position. */
    public static long chunkKey(class_1923 pos) {
        return pos.method_8324();
    }

    /** The lowest block Y in the world. */
    public static int minY(class_1937 level) {
        return level.method_31607();
    }

    /** The highest block Y in the world. */
    public static int maxY(class_1937 level) {
        // The call returns one past the top block, hence the -1.
        return level.method_31600() - 1;
    }

    /** True when a command source has operator permission level 2. */
    public static boolean isGamemaster(class_2168 source) {
        return source.method_9259(2);
    }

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

    /** Looks a block up by id; empty when the id is unknown. */
    public static Optional<class_2248> block(String id) {
        class_2960 key = class_2960.method_12829(id);
        // A malformed id gives null here and is treated like an unknown one.
        if (key == null) return Optional.empty();
        return class_7923.field_41175.method_17966(key);
    }

    /** A blockstate from "minecraft:stone" or "minecraft:lever[powered=true]";
     *  an unknown block reads as air. */
    public static class_2680 parseState(String text) {
        int bracket = text.indexOf('[');
        String id = bracket < 0 ? text : text.substring(0, bracket);
        Optional<class_2248> block = block(id);
        if (block.isEmpty()) return class_2246.field_10124.method_9564();
        class_2680 state = block.get().method_9564();
        // Without a closing bracket, the properties are ignored and the block's default state is
        // returned.
        if (bracket >= 0 && text.endsWith("]")) {
            // Pairs aren't trimmed: "powered = true" looks up "powered " and is skipped. A
            // repeated property takes its last value.
            for (String pair : text.substring(bracket + 1, text.length() - 1).split(",")) {
                int equals = pair.indexOf('=');
                if (equals < 0) continue;
                class_2769<?> property =
                        state.method_26204().method_9595().method_11663(pair.substring(0, equals));
                if (property != null) state = with(state, property, pair.substring(equals + 1));
            }
        }
        return state;
    }

    /**
     * Captures T so the parsed value matches the property's type.
     */
    private static <T extends Comparable<T>> class_2680 with(
            class_2680 state,
            class_2769<T> property, String value) {
        // A value the property can't parse leaves the state unchanged.
        return property.method_11900(value).map(v -> state.method_11657(property, v)).orElse(state);
    }
}
