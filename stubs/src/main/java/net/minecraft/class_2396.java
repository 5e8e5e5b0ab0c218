// Stand-in for Minecraft's ParticleType (class_2396), written for Hindsight's stand-in game.
package net.minecraft;

public class class_2396<T extends class_2394> {
    private final class_2960 id;

    public class_2396(class_2960 id) { this.id = id; }

    public class_2960 id() { return id; }

    @Override public String toString() { return id.toString(); }
}
