/*
 * Lets playback veto block-state updates on class_638. When ClientPlayback.holdServerUpdate
 * returns true, method_41928 is cancelled before it changes anything.
 */
package com.ralnobex.hindsight.mixin.client;

import com.ralnobex.hindsight.client.ClientPlayback;

import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_638;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_638.class)
public abstract class ClientLevelMixin {
    @Inject(method = "method_41928", at = @At("HEAD"), cancellable = true)
    private void hindsight$hold(class_2338 pos, class_2680 state, int flags, CallbackInfo ci) {
        // The flags argument is ignored, so the decision rests only on position and new state.
        if (ClientPlayback.holdServerUpdate(pos, state)) {
            ci.cancel();
        }
    }
}
