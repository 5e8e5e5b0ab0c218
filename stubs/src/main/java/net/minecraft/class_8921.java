// Stand-in for Minecraft's TickManager (class_8921), written for Hindsight's stand-in game.
package net.minecraft;

public class class_8921 {
    private volatile boolean frozen;

    public void method_54675(boolean frozen) { this.frozen = frozen; }

}
