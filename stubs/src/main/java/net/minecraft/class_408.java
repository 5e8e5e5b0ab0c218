// Stand-in for Minecraft's ChatScreen (class_408): the chat line; Enter sends what was typed, a leading
// slash making it a command.
package net.minecraft;

public class class_408 extends class_437 {
    private final String originalChatText;
    protected class_342 field_2382;

    public class_408(String originalChatText) {
        super(class_2561.method_48321("chat_screen.title", "Chat screen"));
        this.originalChatText = originalChatText;
    }

    @Override
    protected void method_25426() {
        field_2382 = new class_342(field_22793, 4, field_22790 - 12, field_22789 - 4, 12, class_2561.method_48321("chat.editBox", "chat"));
        field_2382.method_1880(256);
        field_2382.method_1852(originalChatText);
        method_37063(field_2382);
        method_48265(field_2382);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 257 || keyCode == 335) {
            method_44056(field_2382.method_1882(), true);
            field_22787.method_1507(null);
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    /** A click on a line of the chat runs what its text there does (a link's command). */
    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        return method_25430(field_22787.field_1705.method_1743().method_1816(mouseX, mouseY)) || super.method_25402(mouseX, mouseY, button);
    }

    /** Sends a chat line: a command when it starts with a slash. */
    public void method_44056(String chatText, boolean addToHistory) {
        String text = chatText.trim().replaceAll("\\s+", " ");
        if (text.length() > 256) text = text.substring(0, 256);
        if (text.isEmpty()) return;
        class_310 mc = field_22787 != null ? field_22787 : class_310.method_1551();
        if (addToHistory) mc.field_1705.method_1743().method_1803(text);
        if (mc.field_1724 == null) return;
        // Only commands can be sent: the stand-in connection has no chat message packet (sendChatMessage).
        if (text.startsWith("/")) mc.field_1724.field_3944.method_45730(text.substring(1));
    }

    @Override public boolean method_25421() { return false; }

    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_25294(2, field_22790 - 14, field_22789 - 2, field_22790 - 2, 0x80000000);
    }
}
