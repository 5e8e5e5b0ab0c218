/*
 * Pushes the explosion's method_8347 value into Recorder at the head of method_8350 and pops it at
 * its return, so every block change in between is recorded against it.
 */
package com.ralnobex.hindsight.mixin;

import com.ralnobex.hindsight.server.Recorder;

import net.minecraft.class_1927;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Brackets explosions so their block changes are attributed to the explosion. */
@Mixin(class_1927.class)
public abstract class ExplosionMixin {
    @Inject(method = "method_8350", at = @At("HEAD"))
    private void hindsight$start(boolean spawnParticles, CallbackInfo ci) {
        Recorder.pushExplosion(((class_1927) (Object) this).method_8347());
    }

    @Inject(method = "method_8350", at = @At("RETURN"))
    private void hindsight$end(boolean spawnParticles, CallbackInfo ci) {
        // Matches the push at HEAD; both hooks target the same method.
        Recorder.pop();
    }
}
