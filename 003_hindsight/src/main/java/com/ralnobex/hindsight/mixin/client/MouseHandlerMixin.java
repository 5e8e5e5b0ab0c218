package com.ralnobex.hindsight.mixin.client;

import net.minecraft.class_312;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Testing only: with {@code -Dhindsight.window=right} the client leaves the mouse alone.
 */
@Mixin(class_312.class)
public abstract class MouseHandlerMixin {
    /**
     * Read once at class load, so later changes to the property have no effect. It must match the
     * check in WindowMixin.
     */
    private static final boolean TESTING = "right".equals(System.getProperty("hindsight.window"));

    /** Skips grabbing the mouse while testing. */
    @Inject(method = "method_1612", at = @At("HEAD"), cancellable = true)
    private void hindsight$leaveTheMouse(CallbackInfo ci) {
        // Cancelling at HEAD skips the whole grab.
        if (TESTING) {
            ci.cancel();
        }
    }
}
