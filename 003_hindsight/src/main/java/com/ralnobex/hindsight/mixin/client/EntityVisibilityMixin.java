/*
 * Hides entities by forcing class_898.method_3950 to return false for any entity Visuals.shows
 * rejects. For every other entity, the original check, including its frustum test, runs unchanged.
 */
package com.ralnobex.hindsight.mixin.client;

import com.ralnobex.hindsight.client.replay.Visuals;

import net.minecraft.class_1297;
import net.minecraft.class_4604;
import net.minecraft.class_898;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_898.class)
public abstract class EntityVisibilityMixin {
    @Inject(method = "method_3950", at = @At("HEAD"), cancellable = true)
    private void hindsight$hide(class_1297 entity, class_4604 frustum, double x, double y, double z, CallbackInfoReturnable<Boolean> cir) {
        if (!Visuals.shows(entity)) {
            cir.setReturnValue(false);
        }
    }
}
