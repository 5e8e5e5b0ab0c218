// Stand-in for Minecraft's EntityRenderDispatcher (class_898), written for Hindsight's stand-in game.
package net.minecraft;

public class class_898 {
    public <E extends class_1297> boolean method_3950(E entity, class_4604 frustum, double x, double y, double z) {
        return !entity.method_31481();
    }
}
