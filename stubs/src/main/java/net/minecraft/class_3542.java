// Stand-in for Minecraft's StringIdentifiable (class_3542), written for Hindsight's stand-in game.
package net.minecraft;

public interface class_3542 {
    String method_15434();
}
