// Stand-in for Minecraft's DefaultedRegistry (class_7922), written for Hindsight's stand-in game.
package net.minecraft;

public interface class_7922<T> extends class_2378<T> {
}
