// Stand-in for Minecraft's FallingBlockEntity (class_1540), written for Hindsight's stand-in game.
package net.minecraft;

public class class_1540 extends class_1297 {
    private class_2680 state;

    public class_1540(class_1299<?> type, class_1937 world, class_2680 state) {
        super(type, world);
        this.state = state;
    }

    public class_2680 method_6962() { return state; }

}
