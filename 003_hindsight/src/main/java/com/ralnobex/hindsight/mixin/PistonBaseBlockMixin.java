/*
 * Wraps two piston methods, method_11481 and method_9592, so block changes made while either runs
 * are attributed to the piston. Each gets a Recorder.push of the piston cause with no actor at its
 * head and a Recorder.pop at its return.
 */
package com.ralnobex.hindsight.mixin;

import com.ralnobex.hindsight.core.Actor;
import com.ralnobex.hindsight.core.Cause;
import com.ralnobex.hindsight.server.Recorder;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2665;
import net.minecraft.class_2680;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Attributes the block changes a piston causes to {@link Cause#PISTON} rather than
 * the player.
 */
@Mixin(class_2665.class)
public abstract class PistonBaseBlockMixin {
    @Inject(method = "method_11481", at = @At("HEAD"))
    private void hindsight$start(class_1937 level, class_2338 pos, class_2350 dir, boolean extending,
                                 CallbackInfoReturnable<Boolean> cir) {
        // Actor.NONE, so no player is credited for the piston's changes.
        Recorder.push(Cause.PISTON, Actor.NONE);
    }

    @Inject(method = "method_11481", at = @At("RETURN"))
    private void hindsight$end(class_1937 level, class_2338 pos, class_2350 dir, boolean extending,
                               CallbackInfoReturnable<Boolean> cir) {
        // Pops the frame pushed at the head of this same method, keeping the recorder's pushes and
        // pops balanced.
        Recorder.pop();
    }

    // The block event that triggers the piston's movement.
    @Inject(method = "method_9592", at = @At("HEAD"))
    private void hindsight$eventStart(class_2680 state, class_1937 level, class_2338 source, int eventId, int param,
                                      CallbackInfoReturnable<Boolean> cir) {
        // The event handler is bracketed separately, pushing the same cause and actor.
        Recorder.push(Cause.PISTON, Actor.NONE);
    }

    @Inject(method = "method_9592", at = @At("RETURN"))
    private void hindsight$eventEnd(class_2680 state, class_1937 level, class_2338 source, int eventId, int param,
                                    CallbackInfoReturnable<Boolean> cir) {
        // Balances the push at the head of method_9592.
        Recorder.pop();
    }
}
