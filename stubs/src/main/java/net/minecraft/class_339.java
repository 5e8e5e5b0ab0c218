// Stand-in for Minecraft's ClickableWidget (class_339): a rectangle with a label that can be shown,
// hidden, enabled, focused and clicked.
package net.minecraft;

public abstract class class_339 implements class_364, class_8021 {
    private static final class_327 FONT = new class_327();
    private int x, y, width, height;
    private class_2561 message;
    private boolean focused;
    protected boolean hovered;
    public boolean field_22763 = true;
    public boolean field_22764 = true;

    public class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    @Override public int method_46426() { return x; }
    @Override public int method_46427() { return y; }
    @Override public int method_25368() { return width; }
    @Override public int method_25364() { return height; }
    @Override public void method_46421(int x) { this.x = x; }
    @Override public void method_46419(int y) { this.y = y; }
    public void method_25358(int width) { this.width = width; }
    public void method_53533(int height) { this.height = height; }
    public class_2561 method_25369() { return message; }
    public void method_25355(class_2561 message) { this.message = message; }
    @Override public void method_25365(boolean focused) { this.focused = focused; }
    @Override public boolean method_25370() { return focused; }

    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        if (!field_22764) return;
        hovered = inside(mouseX, mouseY);
        method_48579(context, mouseX, mouseY, delta);
    }

    protected abstract void method_48579(class_332 context, int mouseX, int mouseY, float delta);

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (!field_22763 || !field_22764 || !method_25351(button) || !method_25361(mouseX, mouseY)) return false;
        // No click sound is played here, unlike Minecraft's ClickableWidget, which plays the
        // button press sound before calling method_25348.
        method_25348(mouseX, mouseY);
        return true;
    }

    public void method_25348(double mouseX, double mouseY) {}

    protected boolean method_25351(int button) { return button == 0; }

    protected boolean method_25361(double mouseX, double mouseY) { return field_22764 && inside(mouseX, mouseY); }

    @Override
    public boolean method_25405(double mouseX, double mouseY) { return field_22763 && field_22764 && inside(mouseX, mouseY); }

    private boolean inside(double mx, double my) { return mx >= x && my >= y && mx < x + width && my < y + height; }

    /** The client's font, or a plain one before the client exists. */
    protected static class_327 font() {
        class_310 mc = class_310.method_1551();
        return mc != null && mc.field_1772 != null ? mc.field_1772 : FONT;
    }

    /** The label, centred in the widget and cut to fit. */
    protected void drawLabel(class_332 context, int color) {
        class_327 f = font();
        String s = f.method_27523(message.getString(), width - 4);
        context.method_25300(f, s, x + width / 2, y + (height - 8) / 2, color);
    }

    @Override
    public String toString() { return getClass().getSimpleName() + "[" + message.getString() + "]"; }
}
