package com.ralnobex.hindsight.mixin;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import net.minecraft.class_3898;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Read-only access to the chunk map's tracked-entity map.
 */
@Mixin(class_3898.class)
public interface ChunkMapAccessor {
    /**
     * Bound to the field by name; the values stay a wildcard, so callers must cast them.
     */
    @Accessor("field_18242")
    Int2ObjectMap<?> hindsight$entityMap();
}
