// Stand-in for Minecraft's Registries (class_7923): the block registry.
package net.minecraft;

public final class class_7923 {
    private static final class Blocks extends class_2370<class_2248> implements class_7922<class_2248> {
        Blocks() { super(class_7924.field_41254); }
    }

    public static final class_7922<class_2248> field_41175 = new Blocks();

    static {
        class_2246.bootstrap();
    }

    private class_7923() {}

    static <B extends class_2248> B registerBlock(String id, B block) {
        return ((Blocks) field_41175).register(class_2960.method_60655("minecraft", id), block);
    }
}
