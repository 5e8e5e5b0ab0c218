// Stand-in for Minecraft's Registry (class_2378), written for Hindsight's stand-in game.
package net.minecraft;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

public interface class_2378<T> extends Iterable<T> {
    Optional<T> method_17966(class_2960 id);

    Set<Map.Entry<class_5321<T>, T>> method_29722();

    class_2960 method_10221(T value);

    class_5321<? extends class_2378<T>> method_46765();
}
