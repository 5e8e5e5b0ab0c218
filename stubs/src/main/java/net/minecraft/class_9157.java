// Stand-in for Minecraft's ConfigurationStates (class_9157): the configuration phase's packets.
package net.minecraft;

public final class class_9157 {
    /**
     * Holds only these types, numbered in this order; the game's phase has more, so the wire
     * numbers need not match.
     */
    private static final class_9127.Table<class_2547> S2C = new class_9127.Table<>(class_2539.field_45671, class_2598.field_11942, false)
            .add(class_9088.TYPE, class_9088.CODEC)
            .add(class_2661.TYPE, class_2661.CODEC)
            .add(class_8733.TYPE, class_8733.CODEC)
            .add(class_2670.TYPE, class_2670.CODEC)
            .add(class_6373.TYPE, class_6373.CODEC)
            .add(class_2720.TYPE, class_2720.CODEC)
            .add(class_9150.TYPE, class_9150.CODEC)
            .add(class_9151.TYPE, class_9151.CODEC)
            .add(class_2658.TYPE, class_2658.CODEC);
    public static final class_9127<class_2547> field_48699 = S2C;
    public static final class_9127.class_9128<class_2547> field_52195 = S2C;

    private class_9157() {}
}
