package com.ralnobex.hindsight.mixin.compat;

import com.ralnobex.hindsight.core.Actor;
import com.ralnobex.hindsight.core.Cause;
import com.ralnobex.hindsight.server.Recorder;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mod-compat: attributes block edits made while a Create contraption removes or places
 * its blocks to a machine cause. The target exists only when Create is installed
 * (@Pseudo + require=0, so the injections are skipped otherwise).
 */
@Pseudo
@Mixin(targets = "com/simibubi/create/content/contraptions/Contraption", remap = false)
public abstract class CreateContraptionMixin {

    /**
     * Every edit recorded between this push and the matching pop is attributed to a machine cause
     * with no actor.
     */
    @Inject(method = {"removeBlocksFromWorld", "addBlocksToWorld"}, at = @At("HEAD"), require = 0)
    private void hindsight$start(CallbackInfo ci) { Recorder.push(Cause.MACHINE, Actor.NONE); }

    /**
     * Must pair one-to-one with the push above, since RETURN fires at each return point of both
     * methods.
     */
    @Inject(method = {"removeBlocksFromWorld", "addBlocksToWorld"}, at = @At("RETURN"), require = 0)
    private void hindsight$end(CallbackInfo ci) { Recorder.pop(); }
}
