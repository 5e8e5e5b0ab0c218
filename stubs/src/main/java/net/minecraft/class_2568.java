// Stand-in for Minecraft's HoverEvent (class_2568), written for Hindsight's stand-in game.
package net.minecraft;

public class class_2568 {
    private final Object value;

    /**
     * The action argument is dropped, unlike Minecraft's HoverEvent, which keeps it.
     */
    public <T> class_2568(class_5247<T> action, T value) { this.value = value; }

    public Object value() { return value; }

    public static final class class_5247<T> {
        public static final class_5247<class_2561> field_24342 = new class_5247<>();
    }
}
