/*
 * Pushes the game mode's player into Recorder at the head of three methods and pops at their
 * return, so block changes made during those actions are attributed to that player.
 */
package com.ralnobex.hindsight.mixin;

import com.ralnobex.hindsight.server.Recorder;

import net.minecraft.class_3222;
import net.minecraft.class_3225;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Attributes block changes made during the player's game-mode actions to that player.
 */
@Mixin(class_3225.class)
public abstract class ServerPlayerGameModeMixin {
    /**
     * The player pushed at each start.
     */
    @Shadow
    @Final
    protected class_3222 field_14008;

    /**
     * Taking only the returnable callback lets one handler serve all three methods, whatever their
     * parameters.
     */
    @Inject(method = {"method_14266", "method_14262", "method_14256"}, at = @At("HEAD"))
    private void hindsight$start(CallbackInfoReturnable<?> cir) {
        Recorder.pushPlayer(field_14008);
    }

    @Inject(method = {"method_14266", "method_14262", "method_14256"}, at = @At("RETURN"))
    private void hindsight$end(CallbackInfoReturnable<?> cir) {
        Recorder.pop();
    }
}
