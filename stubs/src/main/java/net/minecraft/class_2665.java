// Stand-in for Minecraft's PistonBlock (class_2665), written for Hindsight's stand-in game.
package net.minecraft;

import java.util.List;

public class class_2665 extends class_2318 {
    public static final class_2746 field_12191 = class_2741.field_12552;
    private final boolean sticky;

    public class_2665(boolean sticky) {
        super(class_3620.field_16023, true);
        this.sticky = sticky;
        method_9590(method_9564().method_11657(field_10927, class_2350.field_11043).method_11657(field_12191, false));
    }

    @Override protected List<class_2769<?>> properties() { return List.of(field_10927, field_12191); }


    @Override
    public void method_9615(class_2680 state, class_1937 world, class_2338 pos, class_2680 old, boolean notify) {
        if (!old.method_27852(this)) tryMove(world, pos, state);
    }

    @Override
    public void method_9612(class_2680 state, class_1937 world, class_2338 pos, class_2248 source, class_2338 sourcePos, boolean notify) {
        tryMove(world, pos, state);
    }

    /** Powered by a redstone block beside it (not in front), it extends; unpowered, it retracts. */
    private void tryMove(class_1937 world, class_2338 pos, class_2680 state) {
        class_2350 facing = state.method_11654(field_10927);
        boolean powered = false;
        // Only a redstone block on a non-front side counts as power here; Minecraft checks
        // redstone power from every side but the front, and around the block above.
        for (class_2350 d : class_2350.values()) {
            if (d != facing && world.method_8320(pos.method_10093(d)).method_27852(class_2246.field_10002)) powered = true;
        }
        boolean extended = state.method_11654(field_12191);
        if (powered != extended) world.method_8427(pos, this, powered ? 0 : 1, facing.ordinal());
    }

    /** Event 0 extends the piston, event 1 pulls its head back. */
    @Override
    public boolean method_9592(class_2680 state, class_1937 world, class_2338 pos, int type, int data) {
        class_2350 facing = state.method_11654(field_10927);
        if (type == 0) {
            if (state.method_11654(field_12191) || !method_11481(world, pos, facing, true)) return false;
            world.method_8652(pos, state.method_11657(field_12191, true), 3);
            return true;
        }
        // Retraction never pulls a block back in this stub, even for a sticky piston, unlike
        // Minecraft.
        class_2338 head = pos.method_10093(facing);
        if (world.method_8321(head) instanceof class_2669 moving) moving.method_11513();
        if (world.method_8320(head).method_27852(class_2246.field_10379)) world.method_8652(head, class_2246.field_10124.method_9564(), 3);
        world.method_8652(pos, state.method_11657(field_12191, false), 3);
        return true;
    }

    /** Pushes the blocks in front (at most 12, none of them bedrock) one along, with the head behind them. */
    private boolean method_11481(class_1937 world, class_2338 pos, class_2350 dir, boolean extending) {
        java.util.List<class_2338> line = new java.util.ArrayList<>();
        class_2338 p = pos.method_10093(dir);
        while (!world.method_8320(p).method_26215()) {
            class_2680 s = world.method_8320(p);
            // Only bedrock and moving blocks stop a push here; Minecraft also refuses obsidian and
            // other immovable blocks, and breaks blocks that are destroyed when pushed.
            if (s.method_27852(class_2246.field_9987) || s.method_27852(class_2246.field_10008) || line.size() == 12) return false;
            line.add(p);
            p = p.method_10093(dir);
        }
        if (p.method_10264() < world.method_31607() || p.method_10264() >= world.method_31600()) return false;
        class_2680 moving = class_2246.field_10008.method_9564().method_11657(class_2667.field_12196, dir);
        for (int i = line.size() - 1; i >= 0; i--) {
            class_2680 pushed = world.method_8320(line.get(i));
            class_2338 to = line.get(i).method_10093(dir);
            world.method_8652(to, moving, 3);
            world.method_8438(new class_2669(to, moving, pushed, dir, extending, false));
        }
        class_2338 head = pos.method_10093(dir);
        world.method_8652(head, moving, 3);
        world.method_8438(new class_2669(head, moving, class_2246.field_10379.method_9564().method_11657(field_10927, dir), dir, extending, true));
        return true;
    }
}
