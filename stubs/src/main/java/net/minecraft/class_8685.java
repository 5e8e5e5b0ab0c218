// Stand-in for Minecraft's SkinTextures (class_8685), written for Hindsight's stand-in game.
package net.minecraft;

public record class_8685(class_2960 texture, boolean slim) {
}
