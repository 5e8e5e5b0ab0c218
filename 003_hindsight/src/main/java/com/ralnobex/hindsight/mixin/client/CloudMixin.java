package com.ralnobex.hindsight.mixin.client;

import com.ralnobex.hindsight.client.replay.PhotoMode;
import com.ralnobex.hindsight.client.replay.VideoExporter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Suppresses cloud rendering while a video export or photo mode hides the sky;
 *  the inject is optional, so the mixin still loads if no target matches. */
@Pseudo
@Mixin(targets = "net/minecraft/class_9955")
public abstract class CloudMixin {

    /**
     * Both names are listed so either mapping matches. SkyMixin's optional cloud hook checks the
     * same condition, so whichever target exists hides clouds the same way.
     */
    @Inject(method = {"method_62168", "renderOit"}, at = @At("HEAD"), cancellable = true, require = 0)
    private void hindsight$noClouds(CallbackInfo ci) {
        if (VideoExporter.hidesSky() || PhotoMode.hidesSky()) ci.cancel();
    }
}
