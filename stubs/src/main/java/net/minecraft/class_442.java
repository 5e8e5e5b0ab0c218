// Stand-in for Minecraft's TitleScreen (class_442): the screen shown when no world is open.
package net.minecraft;

public class class_442 extends class_437 {
    public class_442() { super(class_2561.method_48321("narrator.screen.title", "Title Screen")); }

    @Override public boolean method_25422() { return false; }

    /**
     * No buttons, unlike Minecraft's title screen, which offers singleplayer, multiplayer and
     * options.
     */
    @Override protected void method_25426() {}

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
        context.method_25300(field_22793, "MINECRAFT", field_22789 / 2, 30, 0xFFFFFFFF);
        context.method_25303(field_22793, "Minecraft 1.21.1", 2, field_22790 - 10, 0xFFFFFFFF);
    }
}
