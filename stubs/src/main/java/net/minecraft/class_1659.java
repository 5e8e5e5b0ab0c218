// Stand-in for Minecraft's ChatVisibility (class_1659): how much chat the player sees.
package net.minecraft;

public enum class_1659 {
    field_7538(0, "options.chat.visibility.full"),
    field_7539(1, "options.chat.visibility.system"),
    field_7536(2, "options.chat.visibility.hidden");

    private final int id;
    private final String translationKey;

    class_1659(int id, String translationKey) {
        this.id = id;
        this.translationKey = translationKey;
    }

    public int id() { return id; }
}
