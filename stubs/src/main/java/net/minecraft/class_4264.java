// Stand-in for Minecraft's PressableWidget (class_4264): a widget pressed by a click, Enter or Space.
package net.minecraft;

public abstract class class_4264 extends class_339 {
    public class_4264(int x, int y, int width, int height, class_2561 message) { super(x, y, width, height, message); }

    public abstract void method_25306();

    @Override public void method_25348(double mouseX, double mouseY) { method_25306(); }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (!field_22763 || !field_22764 || (keyCode != 257 && keyCode != 32 && keyCode != 335)) return false;
        // No click sound is played, unlike Minecraft, which plays the button press sound before
        // pressing.
        method_25306();
        return true;
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        int x = method_46426(), y = method_46427();
        context.method_25294(x, y, x + method_25368(), y + method_25364(),
                !field_22763 ? 0xFF2C2C2C : hovered || method_25370() ? 0xFF7F8FC0 : 0xFF6F6F6F);
        drawLabel(context, field_22763 ? 0xFFFFFFFF : 0xFFA0A0A0);
    }
}
