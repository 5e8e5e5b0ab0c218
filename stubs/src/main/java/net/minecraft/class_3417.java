// Stand-in for Minecraft's SoundEvents (class_3417), written for Hindsight's stand-in game.
package net.minecraft;

public final class class_3417 {
    public static final class_6880.class_6883<class_3414> field_14622 = reference("block.note_block.pling");

    private class_3417() {}

    private static class_6880.class_6883<class_3414> reference(String path) {
        class_2960 id = class_2960.method_60655("minecraft", path);
        return new class_6880.class_6883<>(id, class_3414.method_47908(id));
    }
}
