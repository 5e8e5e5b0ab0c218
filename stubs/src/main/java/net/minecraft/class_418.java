// Stand-in for Minecraft's DeathScreen (class_418): shown when the player dies, with a respawn button.
package net.minecraft;

public class class_418 extends class_437 {
    private final class_2561 message;

    public class_418(class_2561 message, boolean hardcore) {
        super(hardcore ? class_2561.method_48321("deathScreen.title.hardcore", "Game Over!")
                : class_2561.method_48321("deathScreen.title", "You Died!"));
        this.message = message;
    }

    @Override
    protected void method_25426() {
        // Only a respawn button, usable at once, unlike Minecraft, which adds a title-screen
        // button and enables both after a short delay.
        method_37063(class_4185.method_46430(class_2561.method_48321("deathScreen.respawn", "Respawn"), b -> {
            b.field_22763 = false;
            if (field_22787.field_1724 != null) field_22787.field_1724.method_7331();
            field_22787.method_1507(null);
        }).method_46434(field_22789 / 2 - 100, field_22790 / 4 + 72, 200, 20).method_46431());
    }

    @Override public boolean method_25422() { return false; }
    @Override public boolean method_25421() { return false; }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
        context.method_27534(field_22793, field_22785, field_22789 / 2, 30, 0xFFFFFFFF);
        if (message != null) context.method_27534(field_22793, message, field_22789 / 2, 85, 0xFFFFFFFF);
    }
}
