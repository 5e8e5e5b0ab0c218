// Stand-in for Minecraft's VoxelShape (class_265): full or empty, as far as the stand-in goes.
package net.minecraft;

import java.util.List;

/**
 * This stub has only a full cube or nothing; Minecraft's shapes can be any union of boxes.
 */
public class class_265 {
    static final class_265 FULL = new class_265(false);
    static final class_265 EMPTY = new class_265(true);
    private final boolean empty;

    private class_265(boolean empty) { this.empty = empty; }

    public boolean method_1110() { return empty; }
    public List<class_238> method_1090() { return empty ? List.of() : List.of(new class_238(0, 0, 0, 1, 1, 1)); }
}
