/*
 * Skips sky and cloud drawing on class_761 whenever the video exporter or photo mode asks for it.
 * Both hooks test the same condition, so sky and clouds are always hidden or shown together, and
 * either switch alone is enough to hide them.
 */
package com.ralnobex.hindsight.mixin.client;

import com.ralnobex.hindsight.client.replay.PhotoMode;
import com.ralnobex.hindsight.client.replay.VideoExporter;

import net.minecraft.class_761;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_761.class)
public abstract class SkyMixin {
    @Inject(method = "method_3257", at = @At("HEAD"), cancellable = true)
    private void hindsight$noSky(CallbackInfo ci) {
        if (VideoExporter.hidesSky() || PhotoMode.hidesSky()) {
            ci.cancel();
        }
    }

    @Inject(method = "method_3259", at = @At("HEAD"), cancellable = true)
    private void hindsight$noClouds(CallbackInfo ci) {
        if (VideoExporter.hidesSky() || PhotoMode.hidesSky()) {
            ci.cancel();
        }
    }
}
