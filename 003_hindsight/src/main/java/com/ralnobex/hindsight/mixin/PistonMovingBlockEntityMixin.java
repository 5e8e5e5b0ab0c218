/*
 * Brackets two methods of the moving piston block entity so the block changes they make are
 * attributed to the piston. Each pushes the piston cause with no actor at its head and pops at its
 * return.
 */
package com.ralnobex.hindsight.mixin;

import com.ralnobex.hindsight.core.Actor;
import com.ralnobex.hindsight.core.Cause;
import com.ralnobex.hindsight.server.Recorder;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2669;
import net.minecraft.class_2680;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Attributes the completion of a piston move to the piston, not the player.
 *
 * <p>Both the static tick and the final tick of the moving block are bracketed.
 */
@Mixin(class_2669.class)
public abstract class PistonMovingBlockEntityMixin {
    /**
     * The target method is static, so this handler is static too and receives the block entity as
     * a parameter instead of using this.
     */
    @Inject(method = "method_31707", at = @At("HEAD"))
    private static void hindsight$tickStart(class_1937 level, class_2338 pos, class_2680 state,
                                            class_2669 be, CallbackInfo ci) {
        Recorder.push(Cause.PISTON, Actor.NONE);
    }

    @Inject(method = "method_31707", at = @At("RETURN"))
    private static void hindsight$tickEnd(class_1937 level, class_2338 pos, class_2680 state,
                                          class_2669 be, CallbackInfo ci) {
        Recorder.pop();
    }

    /**
     * The instance method takes no arguments, so these handlers take only the callback info.
     */
    @Inject(method = "method_11513", at = @At("HEAD"))
    private void hindsight$finalStart(CallbackInfo ci) {
        Recorder.push(Cause.PISTON, Actor.NONE);
    }

    @Inject(method = "method_11513", at = @At("RETURN"))
    private void hindsight$finalEnd(CallbackInfo ci) {
        Recorder.pop();
    }
}
