// Stand-in for Minecraft's Registries (class_7923): the block registry.
package net.minecraft;

public final class class_7923 {
    private static final class Blocks extends class_2370<class_2248> implements class_7922<class_2248> {
        Blocks() { super(class_7924.field_41254); }
    }

    public static final class_7922<class_2248> field_41175 = new Blocks();
    /** The registry of registries: blocks and dimension types. */
    public static final class_2370<class_2378<?>> field_41167 = new class_2370<>(class_5321.method_29180(class_2960.method_60655("minecraft", "root")));

    static {
        class_2246.bootstrap();
        com.simibubi.create.AllBlocks.register();
        field_41167.register(class_7924.field_41254.method_29177(), field_41175);
        field_41167.register(class_7924.field_41241.method_29177(), class_2874.REGISTRY);
    }

    private class_7923() {}

    static <B extends class_2248> B registerBlock(String id, B block) {
        return registerBlock(class_2960.method_60655("minecraft", id), block);
    }

    /** Another mod's block. */
    public static <B extends class_2248> B registerBlock(class_2960 id, B block) {
        return ((Blocks) field_41175).register(id, block);
    }
}
