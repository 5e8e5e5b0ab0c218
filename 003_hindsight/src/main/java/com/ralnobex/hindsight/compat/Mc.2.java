/*
 * Adapters from the Minecraft API to plain values: dimension ids as strings, chunk keys as longs,
 * world height bounds, a gamemaster permission check, and lookup of blocks and block states from
 * text. parseState reads the form id[prop=value,...] and falls back to air for an unknown id.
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

public final class Mc {

	private Mc() {
	}

	public static String dimensionId(final Level level) {
		return level.dimension().identifier().toString();
	}

	public static long chunkKey(final int chunkX, final int chunkZ) {
		return ChunkPos.asLong(chunkX, chunkZ);
	}

	public static long chunkKey(final ChunkPos pos) {
		return pos.toLong();
	}

	public static int minY(final Level level) {
		return level.getMinY();
	}

	public static int maxY(final Level level) {
		return level.getMaxY();
	}

	public static boolean isGamemaster(final CommandSourceStack source) {
		return source.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
	}

	/**
	 * Identifier.tryParse yields null for malformed text, which becomes an empty Optional rather
	 * than an exception.
	 */
	public static Optional<Block> block(final String id) {
		final Identifier key = Identifier.tryParse(id);
		if (key == null) {
			return Optional.empty();
		}
		return BuiltInRegistries.BLOCK.getOptional(key);
	}

	/**
	 * Example "a:b[p=v,q]": bracket is 3, id is "a:b", the inner text "p=v,q" splits into "p=v",
	 * which is applied, and "q", which has no '=' and is skipped.
	 */
	public static BlockState parseState(final String text) {
		final int bracket = text.indexOf('[');
		final String id = bracket < 0 ? text : text.substring(0, bracket);
		final Optional<Block> block = block(id);
		if (block.isEmpty()) {
			return Blocks.AIR.defaultBlockState();
		}
		BlockState state = block.get().defaultBlockState();
		// Text with '[' but no closing ']' keeps the block's default state and ignores every
		// property.
		if (bracket >= 0 && text.endsWith("]")) {
			for (final String pair : text.substring(bracket + 1, text.length() - 1).split(",")) {
				final int eq = pair.indexOf('=');
				if (eq < 0) {
					continue;
				}
				final Property<?> property = state.getBlock().getStateDefinition().getProperty(pair.substring(0, eq));
				// Property names the block does not define are ignored, not reported.
				if (property != null) {
					state = with(state, property, pair.substring(eq + 1));
				}
			}
			return state;
		}
		return state;
	}

	/**
	 * The type parameter ties the parsed value to the property's own type so setValue compiles; an
	 * unparsable value leaves the state unchanged.
	 */
	private static <T extends Comparable<T>> BlockState with(
			final BlockState state, final Property<T> property, final String value) {
		return property.getValue(value)
				.map(v -> state.setValue(property, v))
				.orElse(state);
	}
}
