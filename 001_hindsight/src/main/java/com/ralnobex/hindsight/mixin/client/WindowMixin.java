package com.ralnobex.hindsight.mixin.client;

import com.mojang.blaze3d.platform.Window;

import java.nio.IntBuffer;

import org.lwjgl.sdl.SDLHints;
import org.lwjgl.sdl.SDLVideo;
import org.lwjgl.sdl.SDL_Rect;
import org.lwjgl.system.MemoryStack;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * {@code -Dhindsight.window=right} places the game window centred on the right-most monitor.
 * The window starts hidden (the {@code SDL_WINDOW_HIDDEN} flag, injected into {@code createWindow}),
 * is moved after creation, and only then shown. Inert without the property.
 */
@Mixin(Window.class)
public abstract class WindowMixin {

    /**
     * Read once when the class loads; changing the property later has no effect.
     */
    private static final boolean RIGHT = "right".equals(System.getProperty("hindsight.window"));

    @Shadow @Final private long handle;
    @Shadow private int x, y, windowedX, windowedY;
    @Shadow private int width, height;

    /** Create hidden ({@code SDL_WINDOW_HIDDEN}) so the window isn't shown before it is placed. */
    @ModifyArg(
        method = "createWindow",
        at = @At(value = "INVOKE", target = "Lcom/mojang/renderpearl/api/device/GpuBackend;createWindow(Ljava/lang/String;IIJ)J"),
        index = 3
    )
    private long hindsight$startHidden(long flags) {
        return RIGHT ? (flags | 8L) : flags;   // 8 = SDL_WINDOW_HIDDEN
    }

    /** After creation, move to the right-most monitor's centre and show. */
    @Inject(method = "<init>", at = @At("TAIL"))
    private void hindsight$moveRight(CallbackInfo ci) {
        if (!RIGHT) return;
        long window = handle;

        // The result may be null or empty, and then no placement is attempted.
        IntBuffer displays = SDLVideo.SDL_GetDisplays();
        if (displays != null && displays.limit() > 0) {
            try (MemoryStack stack = MemoryStack.stackPush()) {
                SDL_Rect r = SDL_Rect.malloc(stack);
                // Starting at MIN_VALUE lets any display win. On a tie the first display is kept,
                // and displays whose bounds query fails are skipped.
                int bestX = Integer.MIN_VALUE, bestY = 0, bestW = 0, bestH = 0;
                for (int i = 0; i < displays.limit(); i++) {
                    if (SDLVideo.SDL_GetDisplayBounds(displays.get(i), r) && r.x() > bestX) {
                        bestX = r.x(); bestY = r.y(); bestW = r.w(); bestH = r.h();
                    }
                }
                // Right-most display. Centre within it, clamped below its top.
                if (bestW > 0) place(window, bestX, bestY, bestW, bestH);
            }
        }

        // Don't steal focus on show; then put it up, already in position.
        SDLHints.SDL_SetHint("SDL_WINDOW_ACTIVATE_WHEN_SHOWN", "0");
        // Always shown, placed or not, since the window was created hidden and would otherwise
        // never appear.
        SDLVideo.SDL_ShowWindow(window);
    }

    private void place(long window, int mx, int my, int mw, int mh) {
        // A window wider than the monitor is aligned to the monitor's left edge. The top sits at
        // least 30 below the monitor's top.
        int nx = mx + Math.max(0, (mw - width) / 2);
        int ny = my + Math.max(30, (mh - height) / 2);
        SDLVideo.SDL_SetWindowPosition(window, nx, ny);
        // Without this the game would keep its cached position, which disagrees with where the
        // window really is.
        windowedX = nx; x = nx; windowedY = ny; y = ny;   // keep the game's cached position in step
    }
}
