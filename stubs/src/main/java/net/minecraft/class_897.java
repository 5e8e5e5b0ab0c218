// Stand-in for Minecraft's EntityRenderer (class_897), written for Hindsight's stand-in game.
package net.minecraft;

public abstract class class_897<T extends class_1297> {
    /**
     * Only players get a label here, while the game checks name visibility and the targeted
     * entity.
     */
    protected boolean method_3921(T entity) { return entity instanceof class_1657; }
}
