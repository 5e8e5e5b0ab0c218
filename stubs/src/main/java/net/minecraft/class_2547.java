// Stand-in for Minecraft's PacketListener (class_2547): what a connection hands its packets to.
package net.minecraft;

public interface class_2547 {
    class_2539 method_52280();

    default boolean method_52413(class_2596<?> packet) { return true; }

    /** Every packet reaches the listener here (the stand-in's single dispatch point). */
    void handle(class_2596<?> packet);
}
