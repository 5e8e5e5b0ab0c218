/*
 * Hooks both ends of the per-frame method_3192 and the FOV method_3196. Before each frame,
 * RenderSize.keep runs first, then the replay viewer gets the value delta.method_60637(true)
 * yields. After the frame, the video exporter runs before photo mode. The FOV hook sits at RETURN,
 * so the original value is computed first and then replaced.
 */
package com.ralnobex.hindsight.mixin.client;

import com.ralnobex.hindsight.client.replay.CameraEffects;
import com.ralnobex.hindsight.client.replay.PhotoMode;
import com.ralnobex.hindsight.client.replay.RenderSize;
import com.ralnobex.hindsight.client.replay.ReplayViewer;
import com.ralnobex.hindsight.client.replay.VideoExporter;

import net.minecraft.class_4184;
import net.minecraft.class_757;
import net.minecraft.class_9779;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_757.class)
public abstract class GameRendererMixin {
    @Inject(method = "method_3192", at = @At("HEAD"))
    private void hindsight$beforeFrame(class_9779 delta, boolean renderLevel, CallbackInfo ci) {
        RenderSize.keep();
        ReplayViewer.beforeFrame(delta.method_60637(true));
    }

    // A set camera-effect FOV replaces the configured one.
    @Inject(method = "method_3196", at = @At("RETURN"), cancellable = true)
    private void hindsight$fov(class_4184 camera, float partialTick, boolean useSetting, CallbackInfoReturnable<Double> cir) {
        float fov = CameraEffects.fov();
        // NaN means no effect FOV is set. Calls with useSetting false always keep the computed
        // value: with an effect FOV of 30 and useSetting false, the original result is returned.
        if (useSetting && !Float.isNaN(fov)) {
            cir.setReturnValue((double) fov);
        }
    }

    @Inject(method = "method_3192", at = @At("TAIL"))
    private void hindsight$afterFrame(CallbackInfo ci) {
        VideoExporter.afterFrame();
        PhotoMode.afterFrame();
    }
}
