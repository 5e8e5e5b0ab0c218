// Stand-in for Minecraft's PistonBlockEntity (class_2669): a block on its way, which lands after two ticks.
package net.minecraft;

public class class_2669 extends class_2586 {
    private final class_2680 pushedState;
    private final class_2350 facing;
    private final boolean extending;
    private final boolean source;
    private float progress;

    public class_2669(class_2338 pos, class_2680 state, class_2680 pushedState, class_2350 facing, boolean extending, boolean source) {
        super(pos);
        this.pushedState = pushedState;
        this.facing = facing;
        this.extending = extending;
        this.source = source;
    }


    /** Moves the block on; once there it lands. */
    public static void method_31707(class_1937 world, class_2338 pos, class_2680 state, class_2669 be) {
        be.progress += 0.5f;
        if (be.progress >= 1f) be.land();
    }

    /** Lands the block now, wherever the move had got to. */
    public void method_11513() {
        land();
    }

    private void land() {
        if (field_11863 == null) return;
        // Landing here sets the pushed state unchanged; Minecraft first adjusts it to its
        // neighbours with Block.postProcessState.
        field_11863.method_8500(field_11867).method_12214().remove(field_11867);
        if (field_11863.method_8320(field_11867).method_27852(class_2246.field_10008)) {
            field_11863.method_8652(field_11867, pushedState, 3);
        }
    }
}
