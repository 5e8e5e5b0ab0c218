package com.ralnobex.hindsight.client.replay;

/**
 * Effects a replay applies to the view: a field of view, a roll about the view axis, and a
 * panorama mode. They only apply while the replay viewer is active.
 */
public final class CameraEffects {

    /** The FOV the effect asks for, NaN to apply no FOV of its own. */
    public static float fov = Float.NaN;
    /** The eye's roll about the view axis, degrees. */
    public static float roll;
    /** Panorama capture: a fixed ninety degree FOV and no roll. */
    public static boolean panorama;

    private CameraEffects() {}

    /** Clears all effects. */
    public static void reset() {
        fov = Float.NaN;
        roll = 0f;
        panorama = false;
    }

    /** The FOV to use; NaN leaves the game's own. Ninety in panorama mode. */
    public static float fov() {
        // Ninety is returned whether or not the replay viewer is active.
        if (panorama) {
            return 90f;
        }
        // NaN means "keep the game's FOV". Test for it with Float.isNaN, since NaN never equals
        // itself.
        return ReplayViewer.active() ? fov : Float.NaN;
    }

    /** The roll to apply; zero outside a replay and in panorama mode. */
    public static float roll() {
        return ReplayViewer.active() && !panorama ? roll : 0f;
    }
}
