// Stand-in for Mojang's Brigadier, written for this project.
package com.mojang.brigadier;

/** A piece of text an error can carry; the game's text class implements it. */
public interface Message {
    String getString();
}
