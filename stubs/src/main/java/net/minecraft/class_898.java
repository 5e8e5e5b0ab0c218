// Stand-in for Minecraft's EntityRenderDispatcher (class_898), written for Hindsight's stand-in game.
// Nothing reaches a display; what a frame would draw is noted.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_898 {
    private final class_897<class_1297> renderer = new class_897<>() {};
    /** What the last frame drew: each entity's name, and "name tag <text>" for each label over one. */
    public final List<String> drawn = new ArrayList<>();

    public <E extends class_1297> boolean method_3950(E entity, class_4604 frustum, double x, double y, double z) {
        // Ignores the frustum and distance, unlike the game, and hides only removed entities.
        return !entity.method_31481();
    }

    /** Draws an entity through its renderer, with its name tag when the renderer shows one. */
    void render(class_1297 entity) {
        drawn.add(entity.method_5477().getString());
        if (renderer.method_3921(entity)) drawn.add("name tag " + entity.method_5476().getString());
    }
}
