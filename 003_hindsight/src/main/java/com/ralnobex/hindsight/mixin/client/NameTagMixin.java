/*
 * Forces class_897.method_3921 to return false whenever Visuals.showNameTag() is false; otherwise
 * the original decision stands. The check takes no entity argument, so it affects every entity
 * alike.
 */
package com.ralnobex.hindsight.mixin.client;

import com.ralnobex.hindsight.client.replay.Visuals;

import net.minecraft.class_897;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_897.class)
public abstract class NameTagMixin {
    @Inject(method = "method_3921", at = @At("HEAD"), cancellable = true)
    private void hindsight$nameTags(CallbackInfoReturnable<Boolean> cir) {
        if (!Visuals.showNameTag()) {
            cir.setReturnValue(false);
        }
    }
}
