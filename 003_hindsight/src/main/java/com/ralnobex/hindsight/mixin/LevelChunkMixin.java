package com.ralnobex.hindsight.mixin;

import com.ralnobex.hindsight.server.Recorder;

import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2818;
import net.minecraft.class_3218;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Reports every server-side block change in a chunk to the recorder.
 */
@Mixin(class_2818.class)
public abstract class LevelChunkMixin {
    /**
     * At RETURN, the change is already applied when reported, and the return value supplies the
     * old state.
     */
    @Inject(method = "method_12010", at = @At("RETURN"))
    private void hindsight$changed(class_2338 pos, class_2680 state, boolean moved,
                                   CallbackInfoReturnable<class_2680> cir) {
        // getReturnValue() is the previous state; null means nothing changed.
        class_2680 old = cir.getReturnValue();
        // Only chunks whose level is a class_3218 are reported, which keeps the report
        // server-side.
        if (old != null && ((class_2818) (Object) this).method_12200() instanceof class_3218 level) {
            Recorder.onBlockChanged(level, pos, old, state);
        }
    }
}
