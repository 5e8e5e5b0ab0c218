// Stand-in for Minecraft's EntityType (class_1299), written for Hindsight's stand-in game.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class class_1299<T extends class_1297> {
    private static final Map<String, class_1299<?>> BY_ID = new ConcurrentHashMap<>();
    public static final class_1299<class_1657> field_6097 = new class_1299<>("minecraft:player");
    public static final class_1299<class_1297> field_33456 = new class_1299<>("minecraft:marker");
    final String id;

    private class_1299(String id) {
        this.id = id;
        BY_ID.put(id, this);
    }

    static class_1299<?> byId(String id) { return BY_ID.getOrDefault(id, field_33456); }

    @Override public String toString() { return id; }
}
