// Stand-in for Minecraft's ChatHud (class_338): keeps the chat lines (newest first, at most 100) and the
// lines the player sent, and draws the recent ones above the hotbar.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_338 {
    private final class_310 client;
    private final List<class_303> messages = new CopyOnWriteArrayList<>();
    private final List<String> messageHistory = new ArrayList<>();

    public class_338(class_310 client) { this.client = client; }

    public void method_1812(class_2561 message) {
        method_58744(new class_303(client.field_1705 == null ? 0 : client.field_1705.method_1738(), message));
    }

    public void method_58744(class_303 line) {
        messages.addFirst(line);
        while (messages.size() > 100) messages.removeLast();
    }

    public void method_1808(boolean clearHistory) {
        messages.clear();
        if (clearHistory) messageHistory.clear();
    }

    public List<class_303> lines() { return List.copyOf(messages); }

    public void method_1803(String message) {
        if (messageHistory.isEmpty() || !messageHistory.getLast().equals(message)) messageHistory.add(message);
        if (messageHistory.size() > 100) messageHistory.removeFirst();
    }


    /** The style of the chat text at a point of the screen while the chat screen is open, else null. */
    public class_2583 method_1816(double x, double y) {
        // This stub keeps one row per message and maps the row under the mouse straight to a
        // message, unlike Minecraft's ChatHud, which breaks long messages into several visible
        // lines and scales them by the chat options.
        int line = (int) Math.floor((client.method_22683().method_4502() - 40 - y) / 9);
        if (!(client.field_1755 instanceof class_408) || line < 0 || line >= Math.min(20, messages.size())) return null;
        return styleAt(messages.get(line).comp_893(), new int[]{(int) x - 4}, client.field_1772);
    }

    private static class_2583 styleAt(class_2561 text, int[] left, class_327 font) {
        left[0] -= font.method_1727(text.method_10851().text());
        if (left[0] < 0) return text.method_10866();
        for (class_2561 s : text.method_10855()) {
            class_2583 found = styleAt(s, left, font);
            if (found != null) return found;
        }
        return null;
    }

    public boolean method_23677() { return client.field_1690 != null && client.field_1690.method_42539().method_41753() == class_1659.field_7536; }

    /** Draws up to 10 lines younger than 10 seconds, or 20 of any age while the chat screen is open. */
    public void method_1805(class_332 context, int currentTick, int mouseX, int mouseY, boolean focused) {
        if (method_23677()) return;
        class_327 font = client.field_1772 != null ? client.field_1772 : new class_327();
        int bottom = context.method_51443() - 40;
        int shown = 0;
        for (class_303 line : messages) {
            if (shown == (focused ? 20 : 10)) break;
            int age = currentTick - line.comp_892();
            if (!focused && age >= 200) continue;
            double fade = focused ? 1 : Math.clamp((1 - age / 200.0) * 10, 0, 1);
            int alpha = (int) (255 * fade * fade);
            if (alpha <= 3) continue;
            int y = bottom - shown * 9;
            context.method_25294(0, y - 9, 324, y, (alpha / 2) << 24);
            context.method_51433(font, line.comp_893().getString(), 4, y - 8, alpha << 24 | 0xFFFFFF, true);
            shown++;
        }
    }
}
