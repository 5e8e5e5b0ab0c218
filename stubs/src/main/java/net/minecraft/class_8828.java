// Stand-in for Minecraft's PlainTextContent (class_8828), written for Hindsight's stand-in game.
package net.minecraft;

public interface class_8828 extends class_7417 {
    record class_2585(String comp_737) implements class_8828 {
        @Override public String text() { return comp_737; }
    }
}
