package com.ralnobex.hindsight.client.replay;

import com.ralnobex.hindsight.Hindsight;

/**
 * Switches an Iris shader pack off and back on through Iris's API, looked up by reflection
 * so that Iris stays optional.
 */
final class Shaders {
    private static boolean suspended;
    private static Class<?> apiClass;

    private Shaders() {}

    /** True only when it switched the shaders off itself. */
    static boolean suspend() {
        // When the shaders are already off because of an earlier call, this returns false.
        if (suspended) return false;
        try {
            Object api = api();
            // If Iris is missing or no pack is in use, nothing is switched and resume does
            // nothing.
            if (api == null || !(boolean) apiClass.getMethod("isShaderPackInUse").invoke(api)) return false;
            apply(false);
            // Set only after apply succeeds, so a failed switch-off leaves resume with nothing to
            // do.
            suspended = true;
            return true;
        } catch (Throwable t) {
            Hindsight.LOGGER.warn("Couldn't switch shaders off for a see-through picture", t);
            return false;
        }
    }

    static void resume() {
        if (!suspended) return;
        // Cleared before switching on, so a failed switch-on is not tried again.
        suspended = false;
        try {
            apply(true);
        } catch (Throwable t) {
            Hindsight.LOGGER.warn("Couldn't switch shaders back on", t);
        }
    }

    private static Object api() throws ReflectiveOperationException {
        // apiClass stays null while Iris is missing, so the class lookup is tried again on each call.
        if (apiClass == null) {
            try {
                apiClass = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            } catch (ClassNotFoundException e) {
                return null;
            }
        }
        return apiClass.getMethod("getInstance").invoke(null);
    }

    private static void apply(boolean on) throws ReflectiveOperationException {
        // apiClass is never null here, because apply only runs after api() has found the class.
        Object config = apiClass.getMethod("getConfig").invoke(api());
        Class.forName("net.irisshaders.iris.api.v0.IrisApiConfig")
                .getMethod("setShadersEnabledAndApply", boolean.class)
                .invoke(config, on);
    }
}
