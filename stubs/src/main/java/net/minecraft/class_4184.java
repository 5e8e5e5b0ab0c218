// Stand-in for Minecraft's Camera (class_4184): where the view is, following the camera entity.
package net.minecraft;

import org.joml.Quaternionf;

public class class_4184 {
    private class_243 field_18712 = class_243.field_1353;
    private class_1297 field_18711;
    private float field_18717;
    private float field_18718;
    private final Quaternionf field_21518 = new Quaternionf();

    /** Puts the camera at the focused entity's eyes, facing where it faces. */
    public void method_19321(class_1922 area, class_1297 focused, boolean thirdPerson, boolean inverse, float tickDelta) {
        // thirdPerson, inverse and tickDelta are ignored, unlike Minecraft, which interpolates
        // between ticks and pulls the view back in third person.
        field_18711 = focused;
        if (focused == null) return;
        method_19325(focused.method_36454(), focused.method_36455());
        method_19327(focused.method_23317(), focused.method_23320(), focused.method_23321());
    }

    protected void method_19325(float yaw, float pitch) {
        field_18718 = yaw;
        field_18717 = pitch;
        field_21518.rotationYXZ((float) Math.toRadians(-yaw), (float) Math.toRadians(pitch), 0);
    }

    protected void method_19327(double x, double y, double z) { field_18712 = new class_243(x, y, z); }

    public class_243 method_19326() { return field_18712; }

    float yaw() { return field_18718; }

    float pitch() { return field_18717; }
}
