// Stand-in for Minecraft's RegistryEntry (class_6880), written for Hindsight's stand-in game.
package net.minecraft;

public interface class_6880<T> {
    /** The entry's value. */
    T comp_349();

    /** An entry registered under an id. */
    final class class_6883<T> implements class_6880<T> {
        private final class_2960 id;
        private final T value;

        public class_6883(class_2960 id, T value) {
            this.id = id;
            this.value = value;
        }

        @Override public T comp_349() { return value; }

        public class_2960 id() { return id; }

        @Override public String toString() { return "Reference{" + id + "=" + value + "}"; }
    }
}
