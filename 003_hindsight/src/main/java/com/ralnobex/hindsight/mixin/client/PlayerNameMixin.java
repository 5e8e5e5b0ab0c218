/*
 * Lets Visuals substitute player names. Both method_5477 and method_5476 on class_1657 ask the
 * same helper. When it returns a string, they return that string wrapped by
 * class_2561.method_43470; a null answer lets the original method run.
 */
package com.ralnobex.hindsight.mixin.client;

import com.ralnobex.hindsight.client.replay.Visuals;

import net.minecraft.class_1657;
import net.minecraft.class_2561;
import net.minecraft.class_742;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1657.class)
public abstract class PlayerNameMixin {
    @Inject(method = "method_5477", at = @At("HEAD"), cancellable = true)
    private void hindsight$name(CallbackInfoReturnable<class_2561> cir) {
        String name = rename();
        if (name != null) {
            cir.setReturnValue(class_2561.method_43470(name));
        }
    }

    @Inject(method = "method_5476", at = @At("HEAD"), cancellable = true)
    private void hindsight$displayName(CallbackInfoReturnable<class_2561> cir) {
        String name = rename();
        if (name != null) {
            cir.setReturnValue(class_2561.method_43470(name));
        }
    }

    // Replacement name for client-side players, or null to keep the real one.
    private String rename() {
        // Only class_742 instances are passed to Visuals.nameFor; any other class_1657 subtype
        // keeps its own name.
        if ((Object) this instanceof class_742 p) {
            return Visuals.nameFor(p);
        }
        return null;
    }
}
