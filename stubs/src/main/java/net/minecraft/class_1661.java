// Stand-in for Minecraft's PlayerInventory (class_1661), written for Hindsight's stand-in game.
// Slots 0-8 are the hotbar, 0-35 the main inventory, 36-39 armour and 40 the off hand.
package net.minecraft;

import java.util.Arrays;

public class class_1661 {
    /** The selected hotbar slot, 0 to 8. */
    public int field_7545;
    private final class_1799[] stacks = new class_1799[41];

    public class_1661() { Arrays.fill(stacks, class_1799.field_8037); }


    public class_1799 method_5438(int slot) { return slot >= 0 && slot < stacks.length ? stacks[slot] : class_1799.field_8037; }

    public void method_5447(int slot, class_1799 stack) {
        if (slot >= 0 && slot < stacks.length) stacks[slot] = stack;
    }
}
