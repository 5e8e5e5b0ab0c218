// Stand-in for Minecraft's State (class_2688): an owner with a value for each of its properties.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class class_2688<O, S> {
    protected final O field_24739;
    final Map<class_2769<?>, Comparable<?>> values;
    Map<String, S> table;

    protected class_2688(O owner, Map<class_2769<?>, Comparable<?>> values) {
        this.field_24739 = owner;
        this.values = new LinkedHashMap<>(values);
    }

    public <T extends Comparable<T>> T method_11654(class_2769<T> property) {
        Comparable<?> v = values.get(property);
        if (v == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + field_24739);
        return property.method_11902().cast(v);
    }


    public <T extends Comparable<T>, V extends T> S method_11657(class_2769<T> property, V value) {
        if (!values.containsKey(property)) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + field_24739);
        Map<class_2769<?>, Comparable<?>> wanted = new LinkedHashMap<>(values);
        wanted.put(property, value);
        // Minecraft keeps, for each property and value, a direct link to the neighbouring state;
        // this stub rebuilds the key string on every call and looks it up in the table shared by
        // the block's states.
        S s = table.get(key(wanted));
        if (s == null) throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + field_24739);
        return s;
    }


    static String key(Map<class_2769<?>, Comparable<?>> values) {
        StringBuilder b = new StringBuilder();
        for (Map.Entry<class_2769<?>, Comparable<?>> e : values.entrySet()) {
            if (b.length() > 0) b.append(',');
            b.append(e.getKey().method_11899()).append('=').append(e.getKey().spell(e.getValue()));
        }
        return b.toString();
    }
}
