// Stand-in for Minecraft's Screen (class_437): a menu over the game with a title, a size and child
// widgets; it draws its background and then its widgets, passes clicks and typing to them and closes
// itself through the client.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_437 extends class_362 {
    protected final class_2561 field_22785;
    public int field_22789;
    public int field_22790;
    protected class_310 field_22787;
    protected class_327 field_22793;
    private final List<class_364> children = new ArrayList<>();
    private final List<class_364> drawables = new ArrayList<>();

    protected class_437(class_2561 title) { this.field_22785 = title; }

    public class_2561 method_25440() { return field_22785; }

    /** Opens (or reopens) the screen at the given size: widgets are cleared and made again by init. */
    public final void method_25423(class_310 client, int width, int height) {
        field_22787 = client;
        field_22793 = client.field_1772;
        field_22789 = width;
        field_22790 = height;
        method_37067();
        method_25395(null);
        method_25426();
    }


    protected void method_25426() {}
    public void method_25393() {}
    public void method_25432() {}
    public boolean method_25421() { return true; }
    public boolean method_25422() { return true; }

    public void method_25419() { (field_22787 != null ? field_22787 : class_310.method_1551()).method_1507(null); }

    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        method_25420(context, mouseX, mouseY, delta);
        // Only class_339 widgets are drawn, unlike Minecraft, which renders every drawable added
        // to the screen.
        for (class_364 d : List.copyOf(drawables)) if (d instanceof class_339 w) w.method_25394(context, mouseX, mouseY, delta);
    }

    /** Dims the world behind the screen, or covers the window when there is no world. */
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        boolean inWorld = field_22787 != null && field_22787.field_1687 != null;
        context.method_25294(0, 0, field_22789, field_22790, inWorld ? 0xC0101010 : 0xFF101010);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256 && method_25422()) {
            method_25419();
            return true;
        }
        // Tab and arrow keys move no focus here, unlike Minecraft, where they navigate between
        // widgets.
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    /** A click on styled text: a run-command link sends its command as the client's own. */
    public boolean method_25430(class_2583 style) {
        class_2558 click = style == null ? null : style.method_10970();
        // Only run-command clicks are handled; Minecraft also opens links, copies to the clipboard
        // and suggests commands.
        if (click == null || click.method_10845() != class_2558.class_2559.field_11750 || !click.method_10844().startsWith("/")) return false;
        field_22787.field_1724.field_3944.method_45731(click.method_10844().substring(1));
        return true;
    }

    @Override public List<? extends class_364> method_25396() { return children; }

    protected <T extends class_364> T method_37063(T child) {
        drawables.add(child);
        children.add(child);
        return child;
    }

    protected void method_37067() {
        drawables.clear();
        children.clear();
    }

    protected void method_48265(class_364 element) { method_25395(element); }

    /** Whether a shift key is held on the game's keyboard. */
    public static boolean method_25442() {
        long window = class_310.method_1551().method_22683().method_4490();
        return class_3675.method_15987(window, 340) || class_3675.method_15987(window, 344);
    }
}
