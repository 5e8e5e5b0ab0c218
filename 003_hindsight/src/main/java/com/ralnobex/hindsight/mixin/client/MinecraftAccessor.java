/*
 * Generates a setter that assigns a class_2535 directly to class_310's field_1746.
 */
package com.ralnobex.hindsight.mixin.client;

import net.minecraft.class_2535;
import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_310.class)
public interface MinecraftAccessor {
    @Accessor("field_1746")
    void hindsight$setPendingConnection(class_2535 connection);
}
