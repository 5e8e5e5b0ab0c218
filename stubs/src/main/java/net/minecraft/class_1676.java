// Stand-in for Minecraft's ProjectileEntity (class_1676), written for Hindsight's stand-in game.
package net.minecraft;

public abstract class class_1676 extends class_1297 {
    private class_1297 owner;

    protected class_1676(class_1299<?> type, class_1937 world) { super(type, world); }

    /** Who shot it; null when nobody did. */
    public class_1297 method_24921() { return owner; }

}
