// Stand-in for Minecraft's SliderWidget (class_357): a value from 0 to 1 set by where the slider is
// clicked or by the arrow keys; the subclass applies it and writes the label.
package net.minecraft;

public abstract class class_357 extends class_339 {
    protected double field_22753;

    public class_357(int x, int y, int width, int height, class_2561 text, double value) {
        super(x, y, width, height, text);
        this.field_22753 = value;
    }

    protected abstract void method_25346();

    protected abstract void method_25344();

    /**
     * Only a click sets the value here; Minecraft's SliderWidget also follows the mouse while it
     * is dragged.
     */
    @Override public void method_25348(double mouseX, double mouseY) { setValueFromMouse(mouseX); }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (keyCode != 262 && keyCode != 263) return false;
        setValue(field_22753 + (keyCode == 263 ? -1.0 : 1.0) / (method_25368() - 8));
        return true;
    }

    private void setValueFromMouse(double mouseX) {
        setValue((mouseX - (method_46426() + 4)) / (method_25368() - 8));
    }

    private void setValue(double value) {
        double old = field_22753;
        field_22753 = Math.clamp(value, 0.0, 1.0);
        if (old != field_22753) method_25344();
        method_25346();
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        int x = method_46426(), y = method_46427(), w = method_25368(), h = method_25364();
        context.method_25294(x, y, x + w, y + h, 0xFF3C3C3C);
        int hx = x + (int) (field_22753 * (w - 8));
        context.method_25294(hx, y, hx + 8, y + h, field_22763 ? 0xFFC6C6C6 : 0xFF6F6F6F);
        drawLabel(context, field_22763 ? 0xFFFFFFFF : 0xFFA0A0A0);
    }

    @Override
    public String toString() { return "class_357[" + method_25369().getString() + " @ " + field_22753 + "]"; }
}
