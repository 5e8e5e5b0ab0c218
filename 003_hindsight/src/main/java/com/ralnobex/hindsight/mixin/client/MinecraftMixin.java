/*
 * Changes game-loop timing for replays and exports. method_54785 returns ReplayViewer.tickMillis()
 * whenever it is above zero. For example, 25 replaces the normal argument, while 0 or a negative
 * value lets the original run. In method_1523, calls to class_156.method_658 are redirected to the
 * exporter's clock during an export.
 */
package com.ralnobex.hindsight.mixin.client;

import com.ralnobex.hindsight.client.replay.ReplayViewer;
import com.ralnobex.hindsight.client.replay.VideoExporter;

import net.minecraft.class_156;
import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_310.class)
public abstract class MinecraftMixin {
    // A positive replay tick length overrides the normal one.
    @Inject(method = "method_54785", at = @At("HEAD"), cancellable = true)
    private void hindsight$replaySpeed(float normal, CallbackInfoReturnable<Float> cir) {
        float ms = ReplayViewer.tickMillis();
        if (ms > 0.0f) {
            cir.setReturnValue(ms);
        }
    }

    // While exporting, the frame loop reads the exporter's clock instead of the real one.
    @Redirect(method = "method_1523", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_156;method_658()J"), require = 0)
    private long hindsight$frameClock() {
        return VideoExporter.active() ? VideoExporter.clockMillis() : class_156.method_658();
    }
}
