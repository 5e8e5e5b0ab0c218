/*
 * Drops particles when they are passed to class_702.method_3058 while Visuals.showParticles() is
 * false. Cancelling at the head means the original body never runs for that particle.
 */
package com.ralnobex.hindsight.mixin.client;

import com.ralnobex.hindsight.client.replay.Visuals;

import net.minecraft.class_702;
import net.minecraft.class_703;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_702.class)
public abstract class ParticleMixin {
    @Inject(method = "method_3058(Lnet/minecraft/class_703;)V", at = @At("HEAD"), cancellable = true)
    private void hindsight$particles(class_703 particle, CallbackInfo ci) {
        if (!Visuals.showParticles()) {
            ci.cancel();
        }
    }
}
