/*
 * Hooks the game's GUI so the mod's overlays draw after the normal GUI every frame, and so each
 * title, subtitle, timing or clear call is passed to ExportCaptions before the game handles it.
 * The render hook runs at the end and so draws on top. The replay HUD and remote camera overlay
 * obey the hidden-HUD setting, while the timelapse overlay and captions draw regardless.
 */
package com.ralnobex.hindsight.mixin.client;

import com.ralnobex.hindsight.client.McClient;
import com.ralnobex.hindsight.client.RemoteCameraClient;
import com.ralnobex.hindsight.client.replay.ReplayHud;
import com.ralnobex.hindsight.client.ui.ExportCaptions;
import com.ralnobex.hindsight.client.ui.Gfx;
import com.ralnobex.hindsight.client.ui.TimelapseOverlay;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Gui.class)
public abstract class GuiMixin {

    /** Draw the time-travel HUD on top of the normal GUI. */
    @Inject(method = "render", at = @At("TAIL"))
    private void hindsight$replayHud(GuiGraphics g, DeltaTracker delta, CallbackInfo ci) {
        // Only these two overlays are skipped while the HUD is hidden.
        if (!McClient.hudHidden()) {
            // Each overlay gets its own Gfx wrapper around the same GuiGraphics.
            ReplayHud.draw(new Gfx(g));
            // Remote camera overlay.
            RemoteCameraClient.draw(new Gfx(g));
        }
        // Timelapse progress is shown even with the HUD hidden, so you can see it is running.
        TimelapseOverlay.draw(new Gfx(g));
        // Title / subtitle captions, drawn even with the HUD hidden.
        ExportCaptions.draw(new Gfx(g));
    }

    @Inject(method = "clearTitles", at = @At("HEAD"))
    private void hindsight$clearTitles(CallbackInfo ci) {
        // Runs at the head, so caption state is cleared on every call, before the game clears its
        // own titles.
        ExportCaptions.onClear();
    }

    @Inject(method = "setTitle", at = @At("HEAD"))
    private void hindsight$title(Component text, CallbackInfo ci) {
        ExportCaptions.onTitle(text);
    }

    @Inject(method = "setSubtitle", at = @At("HEAD"))
    private void hindsight$subtitle(Component text, CallbackInfo ci) {
        ExportCaptions.onSubtitle(text);
    }

    @Inject(method = "setTimes", at = @At("HEAD"))
    private void hindsight$times(int fadeIn, int stay, int fadeOut, CallbackInfo ci) {
        // Receives the same fade-in, stay and fade-out values the game is given.
        ExportCaptions.onTimes(fadeIn, stay, fadeOut);
    }
}
