// Stand-in for Minecraft's DynamicRegistryManager (class_5455): the registries a server holds.
package net.minecraft;

import java.util.Map;

public interface class_5455 extends class_7225.class_7874 {
    <E> class_2378<E> method_30530(class_5321<? extends class_2378<? extends E>> key);

    static class_6890 method_40302(class_2378<?>... registries) {
        Map<class_2960, class_2378<?>> map = new java.util.HashMap<>();
        for (class_2378<?> r : registries) {
            if (r == class_7923.field_41167) {
                for (class_2378<?> inner : class_7923.field_41167) map.put(inner.method_46765().method_29177(), inner);
            } else {
                map.put(r.method_46765().method_29177(), r);
            }
        }
        return new class_6890() {
            @Override
            @SuppressWarnings("unchecked")
            public <E> class_2378<E> method_30530(class_5321<? extends class_2378<? extends E>> key) {
                // A key with no registry gives null here, unlike Minecraft, which throws.
                return (class_2378<E>) map.get(key.method_29177());
            }
        };
    }

    interface class_6890 extends class_5455 {
    }
}
