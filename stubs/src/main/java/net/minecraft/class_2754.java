// Stand-in for Minecraft's EnumProperty (class_2754), written for Hindsight's stand-in game.
package net.minecraft;

import java.util.Collection;
import java.util.List;

public class class_2754<T extends Enum<T>> extends class_2769<T> {
    private final List<T> values;

    protected class_2754(String name, Class<T> type, List<T> values) {
        super(name, type);
        this.values = values;
    }

    public static <T extends Enum<T>> class_2754<T> method_11850(String name, Class<T> type) {
        return new class_2754<>(name, type, List.of(type.getEnumConstants()));
    }

    @Override public Collection<T> method_11898() { return values; }
    /**
     * Minecraft names a value by its asString; this stub uses toString instead.
     */
    @Override public String method_11901(T value) { return value.toString(); }
}
