// Stand-in for Minecraft's MutableText (class_5250), written for Hindsight's stand-in game.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

public class class_5250 implements class_2561 {
    private final class_7417 content;
    private final List<class_2561> siblings = new ArrayList<>();
    private class_2583 style = class_2583.field_24360;

    class_5250(class_7417 content) { this.content = content; }

    @Override public class_7417 method_10851() { return content; }
    @Override public class_2583 method_10866() { return style; }
    @Override public List<class_2561> method_10855() { return siblings; }

    public class_5250 method_10852(class_2561 sibling) {
        siblings.add(sibling);
        return this;
    }


    public class_5250 method_10862(class_2583 s) {
        style = s;
        return this;
    }

    public class_5250 method_27692(class_124 f) { return method_10862(style.method_10977(f)); }
    public class_5250 method_27694(UnaryOperator<class_2583> f) { return method_10862(f.apply(style)); }

    /**
     * Gives the plain text, unlike Minecraft, whose toString lists the content, siblings and style
     * for debugging.
     */
    @Override public String toString() { return getString(); }
}
