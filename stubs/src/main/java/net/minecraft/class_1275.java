// Stand-in for Minecraft's Nameable (class_1275), written for Hindsight's stand-in game.
package net.minecraft;

public interface class_1275 {
    class_2561 method_5477();
}
