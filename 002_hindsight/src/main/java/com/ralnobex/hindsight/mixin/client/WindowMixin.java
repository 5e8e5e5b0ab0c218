/*
 * When the hindsight.window property is "right", the game window is created hidden and unfocused,
 * then moved to the monitor whose left edge is furthest right, centred and shown. The hints are
 * set just after glfwDefaultWindowHints, which would otherwise reset them. The move runs at the
 * end of the constructor, once the handle exists. The shadowed position fields are updated to
 * match the new position. Without the property, both hooks return at once.
 */
package com.ralnobex.hindsight.mixin.client;

import com.mojang.blaze3d.platform.Window;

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
 * With {@code -Dhindsight.window=right}, open the game window centred on the rightmost monitor, hidden
 * until it is in place, so it never flashes on the main screen.
 */
@Mixin(Window.class)
public abstract class WindowMixin {

    /**
     * Read once when the class loads; any other value, or none, disables both hooks.
     */
    private static final boolean RIGHT = "right".equals(System.getProperty("hindsight.window"));

    @Shadow @Final private long handle;
    @Shadow private int x;
    @Shadow private int y;
    @Shadow private int windowedX;
    @Shadow private int windowedY;
    @Shadow private int width;
    @Shadow private int height;

    /** Create hidden, so there is no flash on the main screen. */
    @Inject(
        method = "<init>",
        at = @At(
            value = "INVOKE",
            target = "Lorg/lwjgl/glfw/GLFW;glfwDefaultWindowHints()V",
            shift = At.Shift.AFTER,
            remap = false
        )
    )
    private void hindsight$startHidden(CallbackInfo ci) {
        // GLFW_VISIBLE false keeps the window off screen until hindsight$moveRight shows it.
        if (RIGHT) {
            GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
            GLFW.glfwWindowHint(GLFW.GLFW_FOCUS_ON_SHOW, GLFW.GLFW_FALSE);
            GLFW.glfwWindowHint(GLFW.GLFW_FOCUSED, GLFW.GLFW_FALSE);
        }
    }

    /** Move onto the rightmost monitor, then show. */
    @Inject(method = "<init>", at = @At("TAIL"))
    private void hindsight$moveRight(CallbackInfo ci) {
        if (!RIGHT) return;
        final long window = this.handle;

        // With a null or empty monitor list, placement is skipped but the window is still shown.
        PointerBuffer monitors = GLFW.glfwGetMonitors();
        if (monitors != null && monitors.limit() > 0) {
            long best = 0;
            // Starting at Integer.MIN_VALUE makes the first monitor win at once; the strict
            // comparison keeps the earlier monitor on ties.
            int bestX = Integer.MIN_VALUE, bestY = 0;
            int[] mx = new int[1], my = new int[1];
            for (int i = 0; i < monitors.limit(); i++) {
                GLFW.glfwGetMonitorPos(monitors.get(i), mx, my);
                if (mx[0] > bestX) {
                    bestX = mx[0];
                    bestY = my[0];
                    best = monitors.get(i);
                }
            }
            // A null video mode leaves the window where it was created.
            GLFWVidMode mode = GLFW.glfwGetVideoMode(best);
            if (mode != null) place(window, bestX, bestY, mode.width(), mode.height());
        }
        // Runs on every path, so the hidden window always becomes visible.
        GLFW.glfwShowWindow(window);
    }

    private void place(final long window, final int mx, final int my, final int mw, final int mh) {
        // For a 1920x1080 monitor at (1920, 0) and an 854x480 window: nx = 1920 + 533 = 2453 and
        // ny = 0 + 300 = 300. A larger window clamps to the monitor's left edge and 30 pixels
        // below its top.
        final int nx = mx + Math.max(0, (mw - this.width) / 2);
        final int ny = my + Math.max(30, (mh - this.height) / 2);
        GLFW.glfwSetWindowPos(window, nx, ny);
        // Window's own position fields are set so they match the position given to GLFW.
        this.windowedX = nx;
        this.x = nx;
        this.windowedY = ny;
        this.y = ny;
    }
}
