// Stand-in for Minecraft's PacketDecoder (class_9141), written for Hindsight's stand-in game.
package net.minecraft;

@FunctionalInterface
public interface class_9141<I, T> {
    T decode(I buf);
}
