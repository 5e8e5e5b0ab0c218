// Stand-in for Minecraft's LightingProvider (class_3568), written for Hindsight's stand-in game.
// The stand-in game keeps no light; the type is only passed along.
package net.minecraft;

public class class_3568 {
}
