// Stand-in for Minecraft's EntityAttributeInstance (class_1324), written for Hindsight's stand-in game.
// The stand-in game keeps no attributes; the type is only counted and passed along.
package net.minecraft;

public class class_1324 {
}
