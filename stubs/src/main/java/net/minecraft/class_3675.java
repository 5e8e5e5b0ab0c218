// Stand-in for Minecraft's InputUtil (class_3675): keyboard keys by GLFW code, with their names, and
// which keys are held down.
package net.minecraft;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class class_3675 {
    private static final Map<Integer, String[]> NAMES = new ConcurrentHashMap<>();
    private static final Set<Integer> HELD = ConcurrentHashMap.newKeySet();

    static {
        String[][] named = {
            {"32", "space", "Space"}, {"39", "apostrophe", "'"}, {"44", "comma", ","}, {"45", "minus", "-"},
            {"46", "period", "."}, {"47", "slash", "/"}, {"59", "semicolon", ";"}, {"61", "equal", "="},
            {"91", "left.bracket", "["}, {"92", "backslash", "\\"}, {"93", "right.bracket", "]"},
            {"96", "grave.accent", "`"}, {"256", "escape", "Escape"}, {"257", "enter", "Enter"}, {"258", "tab", "Tab"},
            {"259", "backspace", "Backspace"}, {"260", "insert", "Insert"}, {"261", "delete", "Delete"},
            {"262", "right", "Right Arrow"}, {"263", "left", "Left Arrow"}, {"264", "down", "Down Arrow"},
            {"265", "up", "Up Arrow"}, {"266", "page.up", "Page Up"}, {"267", "page.down", "Page Down"},
            {"268", "home", "Home"}, {"269", "end", "End"}, {"340", "left.shift", "Left Shift"},
            {"341", "left.control", "Left Control"}, {"342", "left.alt", "Left Alt"}, {"344", "right.shift", "Right Shift"},
            {"345", "right.control", "Right Control"}, {"346", "right.alt", "Right Alt"}};
        for (String[] n : named) NAMES.put(Integer.parseInt(n[0]), new String[] {n[1], n[2]});
        for (char c = '0'; c <= '9'; c++) NAMES.put((int) c, new String[] {String.valueOf(c), String.valueOf(c)});
        for (char c = 'A'; c <= 'Z'; c++) NAMES.put((int) c, new String[] {String.valueOf(Character.toLowerCase(c)), String.valueOf(c)});
        for (int f = 1; f <= 25; f++) NAMES.put(289 + f, new String[] {"f" + f, "F" + f});
    }

    public static final class_306 field_16237 = class_306.of("key.keyboard.unknown", -1, "Not Bound");

    /** The keyboard key with this GLFW key code. */
    public static class_306 method_15985(int keyCode, int scanCode) {
        // The scan code is ignored, so a key code of -1 always gives the unknown key, whereas
        // Minecraft's InputUtil then builds the key from the scan code.
        if (keyCode == -1) return field_16237;
        String[] n = NAMES.getOrDefault(keyCode, new String[] {"key" + keyCode, "Key " + keyCode});
        return class_306.of("key.keyboard." + n[0], keyCode, n[1]);
    }

    /**
     * The window argument is ignored and the answer comes from HELD, unlike Minecraft's InputUtil,
     * which asks GLFW for that window's key state.
     */
    public static boolean method_15987(long window, int keyCode) { return HELD.contains(keyCode); }


    public static final class class_306 {
        private static final Map<String, class_306> KEYS = new ConcurrentHashMap<>();
        private final String translationKey;
        private final int code;
        private final String name;

        private class_306(String translationKey, int code, String name) {
            this.translationKey = translationKey;
            this.code = code;
            this.name = name;
        }

        static class_306 of(String translationKey, int code, String name) {
            return KEYS.computeIfAbsent(translationKey, k -> new class_306(k, code, name));
        }

        public int method_1444() { return code; }
        public class_2561 method_27445() { return class_2561.method_48321(translationKey, name); }

        @Override public String toString() { return translationKey; }
    }
}
