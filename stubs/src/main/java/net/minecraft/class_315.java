// Stand-in for Minecraft's GameOptions (class_315): the player's settings the mod reads and changes.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class class_315 {
    public final class_304 field_1832 = new class_304("key.sneak", 340, "key.categories.movement");
    public final class_304 field_1890 = new class_304("key.chat", 84, "key.categories.multiplayer");
    public boolean field_1837 = true;
    public boolean field_1842;
    /** The server's view distance, 0 until it has said; it caps the player's. */
    public int serverViewDistance;
    private final class_7172<Integer> fov = new class_7172<>("options.fov", 70, v -> v >= 30 && v <= 110);
    private final class_7172<Integer> viewDistance = new class_7172<>("options.renderDistance", 12, v -> v >= 2 && v <= 32);
    private final class_7172<class_1659> chatVisibility = new class_7172<>("options.chat.visibility", class_1659.field_7538, v -> true);
    private final Map<class_3419, class_7172<Double>> volumes = new ConcurrentHashMap<>();

    public class_7172<Integer> method_41808() { return fov; }
    public class_7172<Integer> method_42503() { return viewDistance; }
    public class_7172<class_1659> method_42539() { return chatVisibility; }

    public int method_38521() {
        int own = viewDistance.method_41753();
        return serverViewDistance > 0 ? Math.min(own, serverViewDistance) : own;
    }

    /** The volume option of a sound category (1.0 until changed). */
    public class_7172<Double> soundVolume(class_3419 category) {
        return volumes.computeIfAbsent(category, c -> new class_7172<>("soundCategory." + c.method_14840(), 1.0, v -> v >= 0 && v <= 1));
    }

    public float method_1630(class_3419 category) { return soundVolume(category).method_41753().floatValue(); }
}
