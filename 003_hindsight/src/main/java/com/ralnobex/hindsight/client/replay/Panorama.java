package com.ralnobex.hindsight.client.replay;

import net.minecraft.class_1297;
import net.minecraft.class_310;

/**
 * Renders the six faces of a cubemap by turning the camera entity to each face in turn and
 * rendering a frame.
 */
public final class Panorama {

    /** Yaw and pitch offsets of the six faces: four around, then up and down. */
    static final float[][] FACES = {
            {0, 0}, {90, 0}, {180, 0}, {-90, 0}, {0, -90}, {0, 90}
    };

    private Panorama() {}

    /** Point the camera for {@code face}, given the base {@code yaw}, and render it. */
    static void renderFace(int face, float yaw) {
        class_310 mc = class_310.method_1551();
        class_1297 cam = mc.method_1560() != null ? mc.method_1560() : mc.field_1724;
        // With no camera entity and no player, nothing is rendered.
        if (cam == null) return;

        // For example, base yaw 30 on face 1 gives yaw 120 and pitch 0. Faces 4 and 5 keep the
        // base yaw and tilt to -90 and 90.
        float finalYaw = yaw + FACES[face][0], pitch = FACES[face][1];
        cam.method_36456(finalYaw);
        cam.method_36457(pitch);
        cam.field_5982 = finalYaw;
        cam.field_6004 = pitch;

        mc.field_1773.method_3188(mc.method_60646());
    }

    static void begin() {
        // The flag is set before rendering is switched over and cleared only after it is switched
        // back, so it covers the whole panorama.
        CameraEffects.panorama = true;
        class_310 mc = class_310.method_1551();
        mc.field_1773.method_35770(true);
    }

    static void end() {
        class_310 mc = class_310.method_1551();
        mc.field_1773.method_35770(false);
        CameraEffects.panorama = false;
    }
}
