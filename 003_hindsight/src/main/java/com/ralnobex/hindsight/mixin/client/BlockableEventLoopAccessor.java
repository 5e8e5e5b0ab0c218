package com.ralnobex.hindsight.mixin.client;

import net.minecraft.class_1255;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

// Runs the event loop's queued tasks on demand.
@Mixin(class_1255.class)
public interface BlockableEventLoopAccessor {
    /**
     * The invoker exposes the target method as it is, with no added thread or state checks.
     */
    @Invoker("method_5383")
    void hindsight$runAllTasks();
}
