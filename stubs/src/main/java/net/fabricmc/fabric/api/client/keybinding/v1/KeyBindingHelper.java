// Stand-in for Fabric API's KeyBindingHelper, written for Hindsight's stand-in game: registers a mod's
// key binding, refusing a second one with the same id, and puts its category in the controls order.
package net.fabricmc.fabric.api.client.keybinding.v1;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.class_304;

public final class KeyBindingHelper {
    private static final List<class_304> MOD_KEYS = new CopyOnWriteArrayList<>();

    private KeyBindingHelper() {}

    public static class_304 registerKeyBinding(class_304 keyBinding) {
        for (class_304 existing : MOD_KEYS) {
            if (existing == keyBinding) throw new IllegalArgumentException("Attempted to register a key binding twice: " + keyBinding.method_1431());
            if (existing.method_1431().equals(keyBinding.method_1431()))
                throw new IllegalArgumentException("Attempted to register two key bindings with equal ID: " + keyBinding.method_1431() + "!");
        }
        Map<String, Integer> order = class_304.categoryOrder();
        synchronized (order) {
            if (!order.containsKey(keyBinding.method_1423()))
                order.put(keyBinding.method_1423(), order.values().stream().max(Integer::compare).orElse(0) + 1);
        }
        MOD_KEYS.add(keyBinding);
        return keyBinding;
    }

    /** The mod key bindings registered so far, in order. */
    public static List<class_304> registered() { return List.copyOf(MOD_KEYS); }
}
