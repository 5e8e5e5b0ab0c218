// Stand-in for Minecraft's Packet (class_2596), written for Hindsight's stand-in game.
package net.minecraft;

public interface class_2596<T extends class_2547> {
    /**
     * Hands every packet to handle, while each Minecraft packet calls its own method on the
     * listener.
     */
    default void method_11054(T listener) { listener.handle(this); }

    /** The packet's type, by which its protocol finds its codec. */
    class_9145<? extends class_2596<T>> method_65080();
}
