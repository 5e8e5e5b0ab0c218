// Stand-in for Minecraft's WorldProperties (class_5217), written for Hindsight's stand-in game.
package net.minecraft;

public interface class_5217 {
    long method_217();
}
