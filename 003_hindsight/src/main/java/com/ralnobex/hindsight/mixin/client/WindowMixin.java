package com.ralnobex.hindsight.mixin.client;

import net.minecraft.class_1041;

import org.lwjgl.PointerBuffer;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWVidMode;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * With {@code -Dhindsight.window=right}, opens the game window centred on the
 * rightmost monitor.
 */
@Mixin(class_1041.class)
public abstract class WindowMixin {
    /**
     * Read once at class load; any other value, or none, keeps vanilla behaviour.
     */
    private static final boolean RIGHT = "right".equals(System.getProperty("hindsight.window"));

    /**
     * Shadowed so the move updates Window's own position fields.
     */
    @Shadow @Final private long field_5187;
    @Shadow private int field_5183;
    @Shadow private int field_5198;
    @Shadow private int field_5175;
    @Shadow private int field_5185;
    @Shadow private int field_5182;
    @Shadow private int field_5197;

    /**
     * Creates the window hidden and unfocused, so it doesn't show up before it
     * has been moved.
     */
    @Inject(method = "<init>", at = @At(
            value = "INVOKE",
            target = "Lorg/lwjgl/glfw/GLFW;glfwDefaultWindowHints()V",
            shift = At.Shift.AFTER,
            remap = false))
    private void hindsight$startHidden(CallbackInfo ci) {
        // Set just after the defaults reset, which would otherwise wipe these hints before the
        // window is created.
        if (RIGHT) {
            GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
            GLFW.glfwWindowHint(GLFW.GLFW_FOCUS_ON_SHOW, GLFW.GLFW_FALSE);
            GLFW.glfwWindowHint(GLFW.GLFW_FOCUSED, GLFW.GLFW_FALSE);
        }
    }

    @Inject(method = "<init>", at = @At("TAIL"))
    private void hindsight$moveRight(CallbackInfo ci) {
        // Without the property no hints were changed, so the window is already shown.
        if (!RIGHT) return;
        PointerBuffer monitors = GLFW.glfwGetMonitors();
        if (monitors != null && monitors.limit() > 0) {
            // With at least one monitor, best is always replaced, since any x beats
            // Integer.MIN_VALUE.
            long best = 0;
            int bestX = Integer.MIN_VALUE;
            int bestY = 0;
            int[] mx = new int[1];
            int[] my = new int[1];
            for (int i = 0; i < monitors.limit(); i++) {
                GLFW.glfwGetMonitorPos(monitors.get(i), mx, my);
                // Only x is compared; on a tie the first monitor listed wins.
                if (mx[0] > bestX) {
                    bestX = mx[0];
                    bestY = my[0];
                    best = monitors.get(i);
                }
            }
            GLFWVidMode mode = GLFW.glfwGetVideoMode(best);
            // With no video mode the window stays where it is, but is still shown.
            if (mode != null) place(field_5187, bestX, bestY, mode.width(), mode.height());
        }
        // It was hidden until placed; show it now.
        GLFW.glfwShowWindow(field_5187);
    }

    private void place(long window, int mx, int my, int mw, int mh) {
        // A window wider than the monitor sits at its left edge. A 1920-wide monitor at x = 1920
        // and an 854-wide window give 2453.
        int nx = mx + Math.max(0, (mw - field_5182) / 2);
        // Keep at least 30 pixels below the top of the monitor.
        int ny = my + Math.max(30, (mh - field_5197) / 2);
        GLFW.glfwSetWindowPos(window, nx, ny);
        // Keep the stored windowed position in step with the move.
        field_5175 = nx;
        field_5183 = nx;
        field_5185 = ny;
        field_5198 = ny;
    }
}
