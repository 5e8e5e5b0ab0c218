package com.ralnobex.hindsight.mixin.client;

import com.ralnobex.hindsight.client.replay.Visuals;

import net.minecraft.class_638;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Overrides the client world's time of day with {@link Visuals#dayTime()} when one is set. */
@Mixin(class_638.class_5271.class)
public abstract class TimeOfDayMixin {

    @Inject(method = "method_217", at = @At("HEAD"), cancellable = true)
    private void hindsight$time(CallbackInfoReturnable<Long> cir) {
        // Read on every call, so clearing the override applies immediately; zero counts as a set
        // time and does override.
        long t = Visuals.dayTime();
        if (t >= 0) cir.setReturnValue(t);       // a negative value leaves the vanilla time in place
    }
}
