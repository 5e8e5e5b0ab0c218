/*
 * Two head injections on class_742 that can replace a method's result before its body runs. When
 * Visuals.plainSkin approves the player, method_52814 returns the value class_1068.method_4648
 * builds from self.method_5667(). While a replay is active, method_7325 reports true.
 */
package com.ralnobex.hindsight.mixin.client;

import com.ralnobex.hindsight.client.replay.ReplayViewer;
import com.ralnobex.hindsight.client.replay.Visuals;

import net.minecraft.class_1068;
import net.minecraft.class_742;
import net.minecraft.class_746;
import net.minecraft.class_8685;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_742.class)
public abstract class AbstractClientPlayerMixin {
    @Inject(method = "method_52814", at = @At("HEAD"), cancellable = true)
    private void hindsight$plainSkin(CallbackInfoReturnable<class_8685> cir) {
        // Mixin code runs as the target, so this is cast through Object to reach class_742's
        // members.
        class_742 self = (class_742) (Object) this;
        if (Visuals.plainSkin(self)) {
            cir.setReturnValue(class_1068.method_4648(self.method_5667()));
        }
    }

    @Inject(method = "method_7325", at = @At("HEAD"), cancellable = true)
    private void hindsight$cameraMode(CallbackInfoReturnable<Boolean> cir) {
        // The override applies only to class_746 instances, so every other player keeps its
        // original answer.
        if (ReplayViewer.active() && (Object) this instanceof class_746) {
            cir.setReturnValue(true);
        }
    }
}
