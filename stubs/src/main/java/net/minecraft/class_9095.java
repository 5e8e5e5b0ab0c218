// Stand-in for Minecraft's PlayStateFactories (class_9095): the play phase's packets.
package net.minecraft;

public final class class_9095 {
    public static final class_9127.Table<class_2602> S2C = new class_9127.Table<class_2602>(class_2539.field_20591, class_2598.field_11942, true)
            .add(class_2678.TYPE, class_2678.CODEC)
            .add(class_2658.TYPE, class_2658.CODEC)
            .add(class_7439.TYPE, class_7439.CODEC)
            .add(class_2626.TYPE, class_2626.CODEC)
            .add(class_2604.TYPE, class_2604.CODEC)
            .add(class_2716.TYPE, class_2716.CODEC)
            .add(class_2777.TYPE, class_2777.CODEC)
            .add(class_2726.TYPE, class_2726.CODEC)
            .add(class_2616.TYPE, class_2616.CODEC)
            .add(class_2739.TYPE, class_2739.CODEC)
            .add(class_2744.TYPE, class_2744.CODEC)
            .add(class_2708.TYPE, class_2708.CODEC);
    public static final class_9127.Table<class_2792> C2S = new class_9127.Table<class_2792>(class_2539.field_20591, class_2598.field_11941, false)
            .add(class_2817.TYPE, class_2817.CODEC)
            .add(class_3244.ChatCommand.TYPE, class_3244.ChatCommand.CODEC);

    private class_9095() {}
}
