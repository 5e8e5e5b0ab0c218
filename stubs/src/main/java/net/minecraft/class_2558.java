// Stand-in for Minecraft's ClickEvent (class_2558), written for Hindsight's stand-in game.
package net.minecraft;

public class class_2558 {
    private final class_2559 action;
    private final String value;

    public class_2558(class_2559 action, String value) {
        this.action = action;
        this.value = value;
    }

    public class_2559 method_10845() { return action; }
    public String method_10844() { return value; }


    /**
     * Only three click actions exist here, while Minecraft's ClickEvent also offers the others,
     * such as opening a URL or copying to the clipboard.
     */
    public enum class_2559 {
        field_11749,
        field_11750,
        field_11745
    }
}
