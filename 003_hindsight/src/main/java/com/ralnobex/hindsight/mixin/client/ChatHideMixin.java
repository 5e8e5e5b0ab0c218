/*
 * Hides chat while a replay is shown by cancelling the drawing entry point at its head, before
 * anything is drawn.
 */
package com.ralnobex.hindsight.mixin.client;

import com.ralnobex.hindsight.client.replay.ReplayViewer;

import net.minecraft.class_338;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_338.class)
public abstract class ChatHideMixin {
    /**
     * Either target name may be the one present; require = 1 makes loading fail unless at least
     * one of them is injected.
     */
    @Inject(method = { "method_1805", "extractRenderState" }, at = @At("HEAD"), cancellable = true, require = 1)
    private void hindsight$hideInReplays(CallbackInfo ci) {
        // Chat is not drawn while a replay is being watched.
        if (ReplayViewer.active()) {
            ci.cancel();
        }
    }
}
