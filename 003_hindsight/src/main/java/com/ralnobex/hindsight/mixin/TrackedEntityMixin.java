package com.ralnobex.hindsight.mixin;

import com.ralnobex.hindsight.server.TrackedEntityAccess;

import net.minecraft.class_1297;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

// The chunk map's per-entity tracking holder.
@Mixin(targets = "net/minecraft/class_3898$class_3208")
public abstract class TrackedEntityMixin implements TrackedEntityAccess {
    /**
     * Returned unchanged by hindsight$entity.
     */
    @Shadow @Final class_1297 field_18247;

    @Shadow public abstract void method_18733(class_3222 player);
    @Shadow public abstract void method_18736(class_3222 player);

    @Override
    public class_1297 hindsight$entity() {
        return field_18247;
    }

    // Stop tracking for the player, then track again so the entity is sent afresh.
    @Override
    public void hindsight$resend(class_3222 player) {
        // Removal must come first; calling the two in the other order would leave the player
        // untracked.
        method_18733(player);
        method_18736(player);
    }
}
