/*
 * Draws the mod's layers after the game's own HUD and forwards title events to ExportCaptions. The
 * drawing hook sits at the tail of method_1753, so everything here is drawn after the normal HUD.
 * Each layer gets its own Gfx wrapper around the same class_332. The four title hooks run at the
 * head and never cancel, so the game still handles titles as usual while captions receive the same
 * text and timings.
 */
package com.ralnobex.hindsight.mixin.client;

import com.ralnobex.hindsight.client.McClient;
import com.ralnobex.hindsight.client.RemoteCameraClient;
import com.ralnobex.hindsight.client.replay.ReplayHud;
import com.ralnobex.hindsight.client.ui.ExportCaptions;
import com.ralnobex.hindsight.client.ui.Gfx;
import com.ralnobex.hindsight.client.ui.TimelapseOverlay;

import net.minecraft.class_2561;
import net.minecraft.class_329;
import net.minecraft.class_332;
import net.minecraft.class_9779;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_329.class)
public abstract class GuiMixin {
    @Inject(method = "method_1753", at = @At("TAIL"))
    private void hindsight$replayHud(class_332 g, class_9779 delta, CallbackInfo ci) {
        // The replay HUD and the remote camera panel follow the hidden-HUD setting; the overlays
        // below always draw.
        if (!McClient.hudHidden()) {
            ReplayHud.draw(new Gfx(g));
            RemoteCameraClient.draw(new Gfx(g));
        }
        // ExportCaptions is drawn last, after the timelapse overlay and the replay HUD.
        TimelapseOverlay.draw(new Gfx(g));

        ExportCaptions.draw(new Gfx(g));
    }

    // Title and subtitle updates are mirrored into the export captions.
    @Inject(method = "method_34003", at = @At("HEAD"))
    private void hindsight$clearTitles(CallbackInfo ci) { ExportCaptions.onClear(); }

    @Inject(method = "method_34004", at = @At("HEAD"))
    private void hindsight$title(class_2561 text, CallbackInfo ci) { ExportCaptions.onTitle(text); }

    @Inject(method = "method_34002", at = @At("HEAD"))
    private void hindsight$subtitle(class_2561 text, CallbackInfo ci) { ExportCaptions.onSubtitle(text); }

    /**
     * The three timings are forwarded exactly as method_34001 receives them, with no conversion.
     */
    @Inject(method = "method_34001", at = @At("HEAD"))
    private void hindsight$times(int fadeIn, int stay, int fadeOut, CallbackInfo ci) { ExportCaptions.onTimes(fadeIn, stay, fadeOut); }
}
