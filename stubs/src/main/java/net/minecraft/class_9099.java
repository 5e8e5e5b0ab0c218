// Stand-in for Minecraft's LoginStates (class_9099): the login phase's packets.
package net.minecraft;

public final class class_9099 {
    /**
     * One type numbered 0 and an empty serverbound table here, while the game's login phase has
     * several.
     */
    public static final class_9127<class_2547> field_48248 = new class_9127.Table<>(class_2539.field_20593, class_2598.field_11942, false)
            .add(class_2901.TYPE, class_2901.CODEC);

    public static final class_9127<class_2547> field_48247 = new class_9127.Table<>(class_2539.field_20593, class_2598.field_11941, false);

    private class_9099() {}
}
