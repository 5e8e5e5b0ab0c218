// Stand-in for Minecraft's Frustum (class_4604), written for Hindsight's stand-in game.
// Nothing is rendered, so the frustum culls nothing.
package net.minecraft;

public final class class_4604 {
    public class_4604() {}
}
