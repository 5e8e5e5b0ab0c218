package com.ralnobex.hindsight.mixin.client;

import com.ralnobex.hindsight.client.replay.CameraEffects;
import com.ralnobex.hindsight.client.replay.ReplayViewer;

import net.minecraft.class_1297;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_265;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_638;

import org.joml.Quaternionf;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Applies the replay camera's roll after setup and keeps a spectating replay camera
// out of solid blocks.
@Mixin(class_4184.class)
public abstract class CameraMixin {
    @Shadow @Final private Quaternionf field_21518;
    /**
     * field_18712 is read as the eye position, and method_19327 is what moves it.
     */
    @Shadow private class_243 field_18712;
    @Shadow private class_1297 field_18711;
    @Shadow private float field_18717;
    @Shadow private float field_18718;
    @Shadow protected abstract void method_19327(double x, double y, double z);

    // Only while a replay follows an entity other than the local player.
    private void hindsight$outOfBlocks() {
        class_310 mc = class_310.method_1551();
        // The null level check matters because insideBlock queries the level for block shapes.
        if (!ReplayViewer.active() || field_18711 == null || field_18711 == mc.field_1724 || mc.field_1687 == null) {
            return;
        }
        class_243 eye = field_18712;
        if (!hindsight$insideBlock(mc.field_1687, eye)) {
            return;
        }
        // This is a unit view vector from the two rotation fields, so subtracting its multiples
        // moves the eye backward along the view.
        class_243 look = class_243.method_1030(field_18717, field_18718);
        // Back away along the view direction or rise; the first point outside a block wins.
        class_243[] tries = {
            eye.method_1020(look.method_1021(0.4)),
            eye.method_1020(look.method_1021(0.8)),
            eye.method_1031(0.0, 0.6, 0.0),
            eye.method_1020(look.method_1021(1.2)),
            eye.method_1031(0.0, 1.2, 0.0),
        };
        // The candidates are tried in a fixed order: 0.4 and 0.8 back, 0.6 up, then 1.2 back, then
        // 1.2 up.
        for (class_243 c : tries) {
            if (!hindsight$insideBlock(mc.field_1687, c)) {
                method_19327(c.field_1352, c.field_1351, c.field_1350);
                return;
            }
        }
        // No clear candidate: the camera stays where it is.
    }

    // True when the point lies within the block's collision shape, slightly inflated.
    private static boolean hindsight$insideBlock(class_638 level, class_243 p) {
        // Each coordinate is floored, so p=(3.7,-0.2,5.0) falls in block (3,-1,5).
        class_2338 bp = class_2338.method_49638(p);
        class_265 shape = level.method_8320(bp).method_26220(level, bp);
        // An empty collision shape never counts as inside, whatever the block is.
        if (shape.method_1110()) {
            return false;
        }
        // Shape boxes are in block-local coordinates, so p is shifted by the block origin before
        // testing.
        class_243 local = p.method_1023(bp.method_10263(), bp.method_10264(), bp.method_10260());
        for (class_238 box : shape.method_1090()) {
            // Each box grows by 0.06 on every side, so a point 0.05 outside a face still counts as
            // inside. Only this block's shape is checked, even where the grown box reaches into a
            // neighbour.
            if (box.method_1014(0.06).method_1006(local)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs after the vanilla setup, so both the position correction and the roll override what
     * setup computed.
     */
    @Inject(method = "method_19321", at = @At("TAIL"))
    private void hindsight$roll(CallbackInfo ci) {
        hindsight$outOfBlocks();
        float roll = CameraEffects.roll();
        if (roll != 0.0F) {
            // Roll is given in degrees and is negated, e.g. 15 becomes a Z rotation of -0.262
            // radians.
            field_21518.rotateZ((float) Math.toRadians(-roll));
        }
    }
}
