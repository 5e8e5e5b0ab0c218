// Stand-in for Minecraft's SignText (class_8242), written for Hindsight's stand-in game.
// Immutable: four lines as written and as filtered; a change gives a new one.
package net.minecraft;

/**
 * Unlike the game's sign text, this stub keeps no dye color and no glowing flag.
 */
public final class class_8242 {
    private final class_2561[] messages;
    private final class_2561[] filtered;

    public class_8242() {
        this(blank(), blank());
    }

    private class_8242(class_2561[] messages, class_2561[] filtered) {
        this.messages = messages;
        this.filtered = filtered;
    }

    private static class_2561[] blank() {
        return new class_2561[] {class_2561.method_43473(), class_2561.method_43473(), class_2561.method_43473(),
                class_2561.method_43473()};
    }

    /** A copy with the line set to the text, both as written and as filtered. */
    public class_8242 method_49857(int line, class_2561 text) {
        class_2561[] m = messages.clone(), f = filtered.clone();
        m[line] = text;
        f[line] = text;
        return new class_8242(m, f);
    }

    public class_2561 method_49859(int line, boolean filtered) {
        return filtered ? this.filtered[line] : messages[line];
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("[");
        for (int i = 0; i < messages.length; i++) b.append(i == 0 ? "" : ", ").append(messages[i].getString());
        return b.append(']').toString();
    }
}
