// Stand-in for Minecraft's ConfigurationStates (class_9157): the configuration phase's packets.
package net.minecraft;

public final class class_9157 {
    public static final class_9127<class_2547> field_48699 = new class_9127.Table<>(class_2539.field_45671, class_2598.field_11942, false)
            .add(class_8733.TYPE, class_8733.CODEC);

    private class_9157() {}
}
