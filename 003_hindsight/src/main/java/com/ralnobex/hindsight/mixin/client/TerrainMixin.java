/*
 * Injects at the head of method_3251 on class_761 and cancels the call whenever PhotoMode reports
 * that blocks are hidden.
 */
package com.ralnobex.hindsight.mixin.client;

import com.ralnobex.hindsight.client.replay.PhotoMode;

import net.minecraft.class_761;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Skips this render pass while photo mode hides blocks. */
@Mixin(class_761.class)
public abstract class TerrainMixin {

    @Inject(method = "method_3251", at = @At("HEAD"), cancellable = true)
    private void hindsight$noBlocks(CallbackInfo ci) {
        // Cancelling at HEAD skips the whole method body; when hidesBlocks is false the method
        // runs unchanged.
        if (PhotoMode.hidesBlocks()) ci.cancel();
    }
}
