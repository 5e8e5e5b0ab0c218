/*
 * Wraps Minecraft calls in static helpers: dimension ids, packed chunk keys, world height bounds,
 * a gamemaster permission check, block lookup by id, and rebuilding a BlockState from text like
 * name[key=value,...]. parseState resolves the block through block(), then applies each recognised
 * property through the generic with() helper.
 */
package com.ralnobex.hindsight.compat;

import java.util.Optional;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Small wrappers around Minecraft calls, kept in one place.
 */
public final class Mc {

    private Mc() {}

    public static String dimensionId(Level level) {
        return level.dimension().identifier().toString();
    }

    public static long chunkKey(int chunkX, int chunkZ) {
        return ChunkPos.pack(chunkX, chunkZ);
    }

    public static long chunkKey(ChunkPos pos) {
        return pos.pack();
    }

    public static int minY(Level level) { return level.getMinY(); }

    public static int maxY(Level level) { return level.getMaxY(); }

    public static boolean isGamemaster(CommandSourceStack source) {
        return source.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
    }

    /** Names without a namespace are read in the {@code minecraft:} namespace. */
    public static Optional<Block> block(String id) {
        // tryParse gives null for malformed ids, so bad text yields an empty Optional instead of
        // throwing.
        Identifier key = Identifier.tryParse(id);
        return key == null ? Optional.empty() : BuiltInRegistries.BLOCK.getOptional(key);
    }

    /**
     * Rebuilds a BlockState from its name, properties included. A missing block
     * is read as air; unknown properties or values are skipped.
     */
    public static BlockState parseState(String text) {
        // For "oak_log[axis=y]" the bracket is at 7, so id is "oak_log"; with no bracket the whole
        // text is the id.
        int bracket = text.indexOf('[');
        String id = bracket < 0 ? text : text.substring(0, bracket);
        Optional<Block> block = block(id);
        if (block.isEmpty()) return Blocks.AIR.defaultBlockState();

        BlockState state = block.get().defaultBlockState();
        // Text with an opening bracket but no closing one keeps the default state and ignores its
        // properties.
        if (bracket < 0 || !text.endsWith("]")) return state;

        // Takes only the text between the brackets; "x=1,y" splits into "x=1" and "y", and the
        // second is skipped below.
        for (String pair : text.substring(bracket + 1, text.length() - 1).split(",")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            net.minecraft.world.level.block.state.properties.Property<?> property =
                    state.getBlock().getStateDefinition().getProperty(pair.substring(0, eq));
            if (property == null) continue;
            // Pairs apply in order, so a repeated key ends with its last value.
            state = with(state, property, pair.substring(eq + 1));
        }
        return state;
    }

    /**
     * The type parameter ties the wildcard property to its value type so setValue compiles; an
     * unparsable value returns the state unchanged.
     */
    private static <T extends Comparable<T>> BlockState with(BlockState state,
                                                            net.minecraft.world.level.block.state.properties.Property<T> property,
                                                            String value) {
        return property.getValue(value).map(v -> state.setValue(property, v)).orElse(state);
    }
}
