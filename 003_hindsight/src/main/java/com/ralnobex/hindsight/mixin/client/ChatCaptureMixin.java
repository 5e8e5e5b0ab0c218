/*
 * Feeds chat into the video exporter from the head of class_338.method_58744. The hook never
 * cancels, so the line is still added to chat as usual.
 */
package com.ralnobex.hindsight.mixin.client;

import com.ralnobex.hindsight.client.replay.VideoExporter;

import net.minecraft.class_303;
import net.minecraft.class_338;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_338.class)
public abstract class ChatCaptureMixin {
    // Hands each added chat line's content to the video exporter.
    @Inject(method = "method_58744", at = @At("HEAD"))
    private void hindsight$subtitle(class_303 message, CallbackInfo ci) {
        // comp_893 is passed unchanged, with no filtering by sender or kind.
        VideoExporter.chat(message.comp_893());
    }
}
