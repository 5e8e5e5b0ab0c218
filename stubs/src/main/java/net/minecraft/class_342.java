// Stand-in for Minecraft's TextFieldWidget (class_342): a one-line edit box with a cursor, a length limit
// and a change listener; typing reaches it while it is focused.
package net.minecraft;

import java.util.function.Consumer;

public class class_342 extends class_339 {
    private final class_327 textRenderer;
    private String text = "";
    private int maxLength = 32;
    private int cursor;
    private boolean editable = true;
    private Consumer<String> changedListener;

    public class_342(class_327 textRenderer, int x, int y, int width, int height, class_2561 text) {
        this(textRenderer, x, y, width, height, null, text);
    }

    public class_342(class_327 textRenderer, int x, int y, int width, int height, class_342 copyFrom, class_2561 text) {
        super(x, y, width, height, text);
        this.textRenderer = textRenderer;
        if (copyFrom != null) method_1852(copyFrom.method_1882());
    }

    public void method_1863(Consumer<String> listener) { changedListener = listener; }

    public void method_1852(String text) {
        this.text = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursor = this.text.length();
        changed();
    }

    public String method_1882() { return text; }

    public void method_1880(int maxLength) {
        this.maxLength = maxLength;
        if (text.length() > maxLength) {
            text = text.substring(0, maxLength);
            changed();
        }
        cursor = Math.min(cursor, text.length());
    }

    public void method_1883(int cursor) { this.cursor = Math.clamp(cursor, 0, text.length()); }
    public boolean method_20315() { return field_22764 && method_25370() && editable; }

    /** Inserts at the cursor what fits under the length limit, leaving out characters chat can't hold. */
    public void method_1867(String s) {
        StringBuilder ok = new StringBuilder();
        for (char c : s.toCharArray()) if (valid(c)) ok.append(c);
        String add = ok.substring(0, Math.min(ok.length(), Math.max(0, maxLength - text.length())));
        if (add.isEmpty()) return;
        text = text.substring(0, cursor) + add + text.substring(cursor);
        cursor += add.length();
        changed();
    }

    /** Deletes {@code offset} characters from the cursor: negative before it, positive after. */
    public void method_1878(int offset) {
        int to = Math.clamp(cursor + offset, 0, text.length());
        int a = Math.min(cursor, to), b = Math.max(cursor, to);
        if (a == b) return;
        text = text.substring(0, a) + text.substring(b);
        cursor = a;
        changed();
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        if (!method_20315() || !valid(chr)) return false;
        if (editable) method_1867(String.valueOf(chr));
        return true;
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (!method_20315()) return false;
        // Only these six keys are handled, with no selection, word jumps or clipboard keys, unlike
        // Minecraft's TextFieldWidget, which also selects with Shift and handles select-all, copy,
        // cut and paste.
        switch (keyCode) {
            case 259 -> { if (editable) method_1878(-1); }
            case 261 -> { if (editable) method_1878(1); }
            case 262 -> method_1883(cursor + 1);
            case 263 -> method_1883(cursor - 1);
            case 268 -> cursor = 0;
            case 269 -> cursor = text.length();
            default -> { return false; }
        }
        return true;
    }

    /** A click puts the cursor at the character under the mouse. */
    @Override
    public void method_25348(double mouseX, double mouseY) {
        method_1883(textRenderer.method_27523(text, (int) mouseX - method_46426() - 4).length());
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        int x = method_46426(), y = method_46427(), w = method_25368(), h = method_25364();
        context.method_25294(x - 1, y - 1, x + w + 1, y + h + 1, method_25370() ? 0xFFFFFFFF : 0xFFA0A0A0);
        context.method_25294(x, y, x + w, y + h, 0xFF000000);
        // The text is cut from its start to fit and no cursor is drawn, unlike Minecraft's
        // TextFieldWidget, which scrolls to keep the cursor in view and draws it.
        String shown = textRenderer.method_27523(text, w - 8);
        context.method_51433(textRenderer, shown, x + 4, y + (h - 8) / 2, editable ? 0xFFE0E0E0 : 0xFF707070, true);
    }

    private static boolean valid(char c) { return c != '\u00a7' && c >= ' ' && c != 127; }

    private void changed() { if (changedListener != null) changedListener.accept(text); }

    @Override
    public String toString() { return "class_342[" + method_25369().getString() + ": " + text + "]"; }
}
