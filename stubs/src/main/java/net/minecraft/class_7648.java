// Stand-in for Minecraft's PacketCallbacks (class_7648), written for Hindsight's stand-in game.
package net.minecraft;

public interface class_7648 {
}
