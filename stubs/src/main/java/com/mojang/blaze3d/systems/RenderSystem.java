// Stand-in for Blaze3D's RenderSystem (com.mojang.blaze3d.systems.RenderSystem), written for Hindsight's
// stand-in game. There is no graphics context: the bound texture is only remembered.
package com.mojang.blaze3d.systems;

public final class RenderSystem {
    private static volatile int boundTexture;

    private RenderSystem() {}

    public static void bindTexture(int glTextureId) { boundTexture = glTextureId; }

    /** The texture id last bound, 0 when none. */
    public static int boundTexture() { return boundTexture; }
}
