package com.ralnobex.hindsight.client.replay;

import net.minecraft.class_1041;
import net.minecraft.class_310;

/** Resizes the window's render target for a render. */
public final class RenderSize {
    /**
     * width and height are the forced size; realWidth and realHeight are the size to restore.
     */
    private static int width, height;
    private static int realWidth, realHeight;
    private static boolean active;

    private RenderSize() {
    }

    public static boolean active() {
        return active;
    }

    /** Render as if the window were width x height px, remembering the real size. */
    public static void set(int w, int h) {
        class_1041 window = class_310.method_1551().method_22683();
        // The real size is captured only on the first set, so a second set while active never
        // records a forced size as the real one.
        if (!active) {
            realWidth = window.method_4489();
            realHeight = window.method_4506();
        }
        width = w;
        height = h;
        active = true;
        apply();
    }

    /** Restore the real render target. */
    public static void clear() {
        // Calling clear without a prior set does nothing.
        if (!active) return;
        active = false;
        class_1041 window = class_310.method_1551().method_22683();
        window.method_35642(realWidth);
        window.method_35643(realHeight);
        resize();
    }

    /** Put the render size back if the window's size changed meanwhile. */
    public static void keep() {
        if (!active) return;
        class_1041 window = class_310.method_1551().method_22683();
        // Any size other than the forced one counts as a user resize. That size becomes the real
        // one, and the forced size is applied again.
        if (window.method_4489() != width || window.method_4506() != height) {
            // the user resized the window and that size becomes the real one
            realWidth = window.method_4489();
            realHeight = window.method_4506();
            apply();
        }
    }

    private static void apply() {
        class_1041 window = class_310.method_1551().method_22683();
        window.method_35642(width);
        window.method_35643(height);
        resize();
    }

    private static void resize() {
        var mc = class_310.method_1551();
        mc.method_15993();
    }
}
