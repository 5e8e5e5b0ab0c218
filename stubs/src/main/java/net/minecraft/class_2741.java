// Stand-in for Minecraft's Properties (class_2741): the shared block-state properties.
package net.minecraft;

public final class class_2741 {
    public static final class_2753 field_12481 = class_2753.method_11844("facing",
            class_2350.field_11043, class_2350.field_11034, class_2350.field_11035, class_2350.field_11039);
    public static final class_2753 field_12525 = class_2753.method_11844("facing", class_2350.values());
    public static final class_2754<class_2756> field_12533 = class_2754.method_11850("half", class_2756.class);
    public static final class_2746 field_12537 = class_2746.method_11825("open");
    public static final class_2746 field_12552 = class_2746.method_11825("extended");
    public static final class_2746 field_12514 = class_2746.method_11825("persistent");

    private class_2741() {}
}
