// Stand-in for Minecraft's Text (class_2561), written for Hindsight's stand-in game.
package net.minecraft;

import java.util.List;

public interface class_2561 extends com.mojang.brigadier.Message {
    class_7417 method_10851();

    class_2583 method_10866();

    List<class_2561> method_10855();

    @Override
    default String getString() {
        StringBuilder b = new StringBuilder(method_10851().text());
        for (class_2561 s : method_10855()) b.append(s.getString());
        return b.toString();
    }

    default class_5250 method_27661() {
        class_5250 copy = new class_5250(method_10851());
        copy.method_10862(method_10866());
        for (class_2561 s : method_10855()) copy.method_10852(s);
        return copy;
    }

    static class_5250 method_43470(String text) { return new class_5250(new class_8828.class_2585(text)); }
    static class_5250 method_43473() { return method_43470(""); }
    static class_5250 method_43471(String key) { return new class_5250(new class_2588(key, null, new Object[0])); }
    static class_5250 method_43469(String key, Object... args) { return new class_5250(new class_2588(key, null, args)); }
    static class_5250 method_48321(String key, String fallback) { return new class_5250(new class_2588(key, fallback, new Object[0])); }
    static class_5250 method_48322(String key, String fallback, Object... args) { return new class_5250(new class_2588(key, fallback, args)); }
}
