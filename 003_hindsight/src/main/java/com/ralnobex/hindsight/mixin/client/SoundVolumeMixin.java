/*
 * Targets class_315 but declares no members, so it changes nothing.
 */
package com.ralnobex.hindsight.mixin.client;

import net.minecraft.class_315;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(class_315.class)
public abstract class SoundVolumeMixin {
}
