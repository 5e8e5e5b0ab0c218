// Stand-in for Minecraft's TextContent (class_7417), written for Hindsight's stand-in game.
package net.minecraft;

public interface class_7417 {
    /** The text this content shows. */
    String text();
}
