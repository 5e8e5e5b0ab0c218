// Stand-in for Minecraft's SignBlockEntity (class_2625), written for Hindsight's stand-in game.
package net.minecraft;

public class class_2625 extends class_2586 {
    private class_8242 frontText = new class_8242();
    private class_8242 backText = new class_8242();

    public class_2625(class_2338 pos, class_2680 state) { super(pos); }

    /** Sets the front or back text; true when it changed. A server sign then shows the change to the level's players. */
    public boolean method_49840(class_8242 text, boolean front) {
        if (text == (front ? frontText : backText)) return false;
        if (front) frontText = text;
        else backText = text;
        if (field_11863 instanceof class_3218 world) {
            class_2596<class_2602> packet = method_38235();
            // This stub sends the packet to every player in the level, where Minecraft sends block
            // entity updates only to players watching the chunk.
            if (packet != null) for (class_3222 p : world.method_18456()) p.field_13987.method_14364(packet);
        }
        return true;
    }

    public class_8242 method_49853() { return frontText; }

    /** The front text goes to clients in a block entity update. */
    @Override
    public class_2596<class_2602> method_38235() { return new class_2622(field_11867, frontText); }

}
