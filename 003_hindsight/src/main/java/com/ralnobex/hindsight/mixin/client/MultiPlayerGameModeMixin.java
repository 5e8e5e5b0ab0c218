/*
 * Blocks world interaction while ClientPlayback is active and turns attacks into spectating in a
 * replay. Every hook checks ClientPlayback.active() first. Attacks are cancelled, both
 * block-breaking methods return false, and both use methods return class_1269.field_5811, all
 * before the original body runs. Only the attack hook consults ReplayViewer, so in a replay
 * without playback, breaking and using behave normally.
 */
package com.ralnobex.hindsight.mixin.client;

import com.ralnobex.hindsight.client.ClientPlayback;
import com.ralnobex.hindsight.client.replay.ReplayViewer;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_3965;
import net.minecraft.class_636;
import net.minecraft.class_746;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_636.class)
public abstract class MultiPlayerGameModeMixin {
    @Inject(method = "method_2918", at = @At("HEAD"), cancellable = true)
    private void hindsight$spectate(class_1657 player, class_1297 target, CallbackInfo ci) {
        // During playback attacks are swallowed; in a replay they spectate the target.
        if (ClientPlayback.active() != null) {
            ci.cancel();
            return;
        }
        ReplayViewer v = ReplayViewer.current();
        // With neither playback nor a viewer, the original attack goes ahead.
        if (v == null) {
            return;
        }
        // The attack is cancelled after spectating, so the target is never actually hit.
        v.spectate(target);
        ci.cancel();
    }

    @Inject(method = "method_2910", at = @At("HEAD"), cancellable = true)
    private void hindsight$noBreak(class_2338 pos, class_2350 face, CallbackInfoReturnable<Boolean> cir) {
        if (ClientPlayback.active() != null) {
            cir.setReturnValue(false);
        }
    }

    @Inject(method = "method_2902", at = @At("HEAD"), cancellable = true)
    private void hindsight$noBreakMore(class_2338 pos, class_2350 face, CallbackInfoReturnable<Boolean> cir) {
        if (ClientPlayback.active() != null) {
            cir.setReturnValue(false);
        }
    }

    @Inject(method = "method_2896", at = @At("HEAD"), cancellable = true)
    private void hindsight$noUseOn(class_746 player, class_1268 hand, class_3965 hit, CallbackInfoReturnable<class_1269> cir) {
        if (ClientPlayback.active() != null) {
            cir.setReturnValue(class_1269.field_5811);
        }
    }

    @Inject(method = "method_2919", at = @At("HEAD"), cancellable = true)
    private void hindsight$noUse(class_1657 player, class_1268 hand, CallbackInfoReturnable<class_1269> cir) {
        if (ClientPlayback.active() != null) {
            cir.setReturnValue(class_1269.field_5811);
        }
    }
}
